package app.connection;

import qhs.codec.BlockTransform;

/**
 * 赫夫曼解码器（RFC 7541 5.2节）。<br>
 * 解码树取自{@link CodeTable}：每个节点占一个int，高16位是位0的分支，低16位是位1的分支；
 * 分支的最高位（0x8000）置位时为叶子，低15位是符号，否则是下一节点的下标。<br>
 * 出错情况：解出EOS符号、填充超过7位、填充不全为1，均返回-3。<br>
 * 不支持并行调用（每个线程各用一个，见{@link HuffmanDecoderProvider}）。
 */
public class HuffmanDecoder implements BlockTransform {
	/**输出缓冲区空间不足*/
	public static final int BUFFER_TOO_SMALL = -1;
	/**无效的赫夫曼编码*/
	public static final int INVALID_ENCODING = -3;

	/**EOS符号*/
	private static final int EOS = 256;
	/**叶子标记*/
	private static final int LEAF = 0x8000;

	/**解码树*/
	private final int[] tree = new CodeTable().getCodeTable();

	@Override
	public int update(byte[] in, int start, int end, byte[] out, int offset) {
		int position = offset;
		// Every code is walked from the root, node 0.
		int node = 0;
		//自上一个符号以来读入的位数，以及这些位是否全为1
		int pendingBits = 0;
		boolean allOnes = true;
		for(int i = start; i < end; i++) {
			int b = in[i] & 0xFF;
			for(int bit = 7; 0 <= bit; bit--) {
				int one = (b >>> bit) & 1;
				int branch = one == 0 ? (this.tree[node] >>> 16) : (this.tree[node] & 0xFFFF);
				pendingBits++;
				if(one == 0) {
					allOnes = false;
				}
				if((branch & LEAF) == 0) {
					node = branch;
					continue;
				}
				int symbol = branch & 0x7FFF;
				if(symbol == EOS) {
					return INVALID_ENCODING;
				}
				// With a null out, symbols are only counted, so the return value is the decoded
				// length.
				if(out != null) {
					if(out.length <= position) {
						return BUFFER_TOO_SMALL;
					}
					out[position] = (byte)symbol;
				}
				position++;
				// After each symbol the walk restarts at the root and the padding count and
				// all-ones flag reset.
				node = 0;
				pendingBits = 0;
				allOnes = true;
			}
		}
		//填充：最多7位，且全为1（EOS的最高位）
		if(7 < pendingBits || !allOnes) {
			return INVALID_ENCODING;
		}
		// Returns the end position, not a count: offset 4 and three decoded symbols return 7.
		return position;
	}
}
