package app.connection;

import qhs.codec.Hasher;

/**
 * 赫夫曼编码器
 */
public class HuffmanEncoder implements Hasher {
	
	private final HuffmanCodeTable.HuffmanEntry[] codeTable = new HuffmanCodeTable().getCodeTable();
	private int codeLocation;
	
	private final int computeLength(final byte[] input,final int startIndex1,final int endIndex1,final int startIndex2) {
		int codeLength = 0;
		
		for(int i = startIndex1;i < endIndex1;i++) {
			// The mask maps a signed byte to 0..255, so a byte such as -1 reads entry 255 and not
			// a negative index.
			HuffmanCodeTable.HuffmanEntry entry = codeTable[((int)input[i]) & 0xff];
			codeLength += entry.length;
		}

		// Total bits round up to whole bytes: 13 bits gives 2 bytes, so startIndex2 = 5 returns 7,
		// the end index.
		return startIndex2 + (codeLength / 8 + (0 < (codeLength % 8) ? 1 : 0));
	}
	
	private final void clearCodeLocation() {
		codeLocation = 0;
	}
	
	/**
	 * 获取代码位置
	 * 代码位置是本类可能的返回值之一（-1）的详细错误码
	 * 每次调用本类的{@link #encode(byte[],int,int,byte[],int)}方法时，都会清除代码位置
	 * @return 代码位置
	 */
	public int getCodeLocation() {
		return codeLocation;
	}
	
	/**
	 * 编码数据
	 * @param input 输入数据
	 * @param startIndex1 开始下标1
	 * @param endIndex1 结束下标1
	 * @param output 输出缓冲区
	 * @param startIndex2 开始下标2
	 * @return 编码后的实际长度，或者{@code -1}但应该抛出的异常
	 * @throws NullPointerException {@code input == null}
	 * @throws IllegalArgumentException {@code startIndex1 < 0 || startIndex1 >= input.length || endIndex1 < 0 ||
		endIndex1 > input.length || endIndex1 <= startIndex1 || startIndex2 < 0 || output != null && startIndex2 >= output.length}
	 */
	@Override
	public int encode(final byte[] input,final int startIndex1,final int endIndex1,final byte[] output,final int startIndex2) {
		// Cleared first so a code read after a throw or a success is never left over from an
		// earlier call.
		clearCodeLocation();
		
		if(input == null) {
			throw new NullPointerException("input == null");
		}
		if(startIndex1 < 0) {
			throw new IllegalArgumentException("startIndex1 < 0");
		}
		if(input.length <= startIndex1) {
			throw new IllegalArgumentException("input.length <= startIndex1");
		}
		if(endIndex1 < 0) {
			throw new IllegalArgumentException("endIndex1 < 0");
		}
		if(input.length < endIndex1) {
			throw new IllegalArgumentException("input.length < endIndex1");
		}
		if(endIndex1 <= startIndex1) {
			throw new IllegalArgumentException("endIndex1 <= startIndex1");
		}
		
		// A null output buffer only measures; startIndex2 is not range checked on this path.
		if(output == null) {
			return computeLength(input,startIndex1,endIndex1,startIndex2);
		}
		
		if(startIndex2 < 0) {
			throw new IllegalArgumentException("startIndex2 < 0");
		}
		if(output.length <= startIndex2) {
			throw new IllegalArgumentException("output.length <= startIndex2");
		}
		
		int codeLength = 0;//编码长度
		int outputIndex = startIndex2;//当前编码位置
		// destLocation counts the free low bits left in the current byte, from 8 down to 0.
		int destLocation = 8;//目标位置
		int shiftLocation = 0;//当前移位长度
		int codePart = 0;//编码部分
		output[outputIndex] = 0;
		
		for(int i = startIndex1;i < endIndex1;i++) {
			byte data = input[i];
			HuffmanCodeTable.HuffmanEntry entry = codeTable[((int)data) & 0xFF];
			codeLength += entry.length;
			int writeLength = entry.length;
			
			// The code is wider than the free bits, so it is split across bytes from its high bits
			// downward.
			if(destLocation < writeLength) {//直接写入会超过字节长度
				while(0 < writeLength) {
					codePart = writeLength;
					
					if(codePart > destLocation) {
						codePart = destLocation;
					}
					
					// Shifting left drops bits above writeLength, and the unsigned shift right
					// keeps only the top codePart of the remaining bits.
					int code = (entry.code << (32 - writeLength)) >>> (32 - codePart);
					
					if(destLocation > codePart) {
						code <<= (destLocation - codePart);
					}
					
					output[outputIndex] |= code;
					writeLength -= codePart;
					destLocation -= codePart;
					
					if(destLocation == 0) {
						// Returning here when the last code ends exactly on a byte edge avoids
						// starting a byte that is never used.
						if(i == endIndex1 - 1 && writeLength == 0) {//最后
							return outputIndex + 1;
						}
						
						outputIndex++;
						
						if(output.length <= outputIndex) {//缓冲区空间不足
							this.codeLocation = 1010;
							return -1;
						}
						
						output[outputIndex] = 0;
						destLocation = 8;
					}
				}
			}else {
				// The code fits, so it is placed just below the bits already written in this byte.
				output[outputIndex] |= (entry.code << (destLocation - writeLength));
				destLocation -= writeLength;
				
				if(destLocation == 0) {
					if(i == endIndex1 - 1) {//最后
						return outputIndex + 1;
					}
					
					outputIndex++;
					
					if(i < endIndex1 - 1 && output.length <= outputIndex) {//缓冲区空间不足
						this.codeLocation = 1020;
						return -1;
					}
					
					output[outputIndex] = 0;
					destLocation = 8;
				}
			}
		}
		
		// Leftover bits in the final byte are filled with 1s; with 13 bits the 3 low bits become
		// 111.
		shiftLocation = codeLength % 8;
		
		if(shiftLocation != 0) {
			output[outputIndex] = (byte)(output[outputIndex] & 0xff | 0xff >>> shiftLocation);
		}
		
		return outputIndex + 1;
	}
	
	/**
	 * 编码全部数据
	 * @param input 输入数据
	 * @param output 编码结果
	 * @param startIndex 开始下标（包括）
	 * @return 编码结果实际长度，或者{@code -1}但应该抛出的异常
	 * @throws NullPointerException {@code input == null}
	 * @throws NullPointerException {@code input.length == 0}
	 * @throws IllegalArgumentException {@code output != null && startIndex < 0 || startIndex >= output.length}
	 */
	@Override
	public int encodeAll(final byte[] input,final byte[] output,final int startIndex) {
		if(input == null) {
			throw new NullPointerException("input == null");
		}
		if(input.length == 0) {
			throw new NullPointerException("input.length == 0");
		}
		
		return encode(input,0,input.length,output,startIndex);
	}
	
	/**
	 * 编码全部数据
	 * @param input 输入数据
	 * @return 编码结果
	 * @throws NullPointerException {@code input == null}
	 * @throws NullPointerException {@code input.length == 0}
	 */
	@Override
	public byte[] encodeAll(final byte[] input) {
		if(input == null) {
			throw new NullPointerException("input == null");
		}
		if(input.length == 0) {
			throw new NullPointerException("input.length == 0");
		}
		
		// Two passes: the first sizes the output exactly, the second fills it.
		byte[] output = new byte[encode(input,0,input.length,null,0)];
		encode(input,0,input.length,output,0);
		return output;
	}
	
	private final int byteMask = 0xff;
}
