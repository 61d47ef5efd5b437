/*
 * Computes a SHA-1 digest incrementally over byte ranges. update buffers input in a 64-byte block
 * and runs transform on each full block, folding it into the five 32-bit chaining words H0–H4,
 * while allByteCount tracks the total length. digest feeds the padding and bit length through
 * update itself, then writes the 20-byte big-endian result. Because digest changes that shared
 * state, reset is needed before hashing a new message.
 */
package qhs.utils;

public class Sha1 {
	/**
	 * 32-bit words live in longs and are masked after each step, so sums and left shifts never
	 * keep bits above bit 31.
	 */
	private static final long _32_BIT_MASK = -1L >>> 32; // = 4294967295L

	public static final int digestLength = 20;
	public static final int messageBlockLength = 64;

	/**
	 * 0x80 followed by zeros; digest passes a prefix of 1 to 64 bytes of it to update.
	 */
	private final byte[] padding = new byte[messageBlockLength]; // 패딩
	private long allByteCount = 0;
	private final byte[] messageBlock = new byte[messageBlockLength];
	private final long[] W = new long[80]; // 80 x 32bit
	private final byte[] bits = new byte[8];
	private long H0 = 0L, H1 = 0L, H2 = 0L, H3 = 0L, H4 = 0L; // 각 32bit
	private final long[] longArray = new long[5];

	public Sha1(){
		for(int i=1; i<this.padding.length; ++i)
			this.padding[i] = 0;
		this.padding[0] = (byte)0x80;

		reset();
	}

	public void reset(){
		this.allByteCount = 0;
		this.H0 = 0x67452301L;
		this.H1 = 0xEFCDAB89L;
		this.H2 = 0x98BADCFEL;
		this.H3 = 0x10325476L;
		this.H4 = 0xC3D2E1F0L;
		for(int i=0; i<this.messageBlock.length; ++i)
			this.messageBlock[i] = 0;
	}

	private void transform(byte[] data, int index){
		long A, B, C, D, E;
		long temp;

		/* Pass 1 */
		for(int e=0; e < 16; e++){
			// Loads 16 words from the 64-byte block, most significant byte first.
			this.W[e] = ((long)data[index + e * 4] & 0xFF) << 24;
			this.W[e] |= ((long)data[index + e * 4 + 1] & 0xFF) << 16;
			this.W[e] |= ((long)data[index + e * 4 + 2] & 0xFF) << 8;
			this.W[e] |= ((long)data[index + e * 4 + 3] & 0xFF);
		}
		for(int e=16; e < 80; e++){
			temp = this.W[e - 3] ^ this.W[e - 8] ^ this.W[e - 14] ^ this.W[e - 16];
			// Each schedule word is the XOR of four earlier words rotated left by one bit; since
			// values stay below 2^32, signed >> works as a 32-bit rotate.
			this.W[e] = (temp << 1 | temp >> 31) & _32_BIT_MASK;
		}

		/* Pass 2 */
		A = this.H0;
		B = this.H1;
		C = this.H2;
		D = this.H3;
		E = this.H4;

		for(int e=0; e < 20; e++){
			// The sum can exceed 32 bits and is masked only when stored in A; ~B sets high bits,
			// but the & D clears them again.
			temp = ((A << 5 | A >> 27) & _32_BIT_MASK) + ((B & C | (~B) & D) + E + this.W[e] + 0x5A827999L);
			E = D;
			D = C;
			C = (B << 30 | B >> 2) & _32_BIT_MASK;
			B = A;
			A = temp & _32_BIT_MASK;
		}
		for(int e=20; e < 40; e++){
			temp = ((A << 5 | A >> 27) & _32_BIT_MASK) + ((B ^ C ^ D) + E + this.W[e] + 0x6ED9EBA1L);
			E = D;
			D = C;
			C = (B << 30 | B >> 2) & _32_BIT_MASK;
			B = A;
			A = temp & _32_BIT_MASK;
		}
		for(int e=40; e < 60; e++){
			temp = ((A << 5 | A >> 27) & _32_BIT_MASK) + ((B & C | B & D | C & D) + E + this.W[e] + 0x8F1BBCDCL);
			E = D;
			D = C;
			C = (B << 30 | B >> 2) & _32_BIT_MASK;
			B = A;
			A = temp & _32_BIT_MASK;
		}
		for(int e=60; e < 80; e++){
			temp = ((A << 5 | A >> 27) & _32_BIT_MASK) + ((B ^ C ^ D) + E + this.W[e] + 0xCA62C1D6L);
			E = D;
			D = C;
			C = (B << 30 | B >> 2) & _32_BIT_MASK;
			B = A;
			A = temp & _32_BIT_MASK;
		}

		// Adds the block result into the chaining words modulo 2^32, so each block builds on all
		// earlier ones.
		this.H0 = (this.H0 + A) & _32_BIT_MASK;
		this.H1 = (this.H1 + B) & _32_BIT_MASK;
		this.H2 = (this.H2 + C) & _32_BIT_MASK;
		this.H3 = (this.H3 + D) & _32_BIT_MASK;
		this.H4 = (this.H4 + E) & _32_BIT_MASK;
	}

	public boolean update(byte[] src, int srcStartIndex, int srcEndIndex){
		int actualBlockOffset;
		int actualBlockSpace;

		int srcIndex;
		// An invalid or empty range returns false without changing any state.
		if(src == null)
			return false;
		if(src.length == 0)
			return false;
		if(srcStartIndex < 0)
			return false;
		if(srcStartIndex >= srcEndIndex)
			return false;
		if(srcEndIndex > src.length)
			return false;

		long actualUpdateLength = srcEndIndex - srcStartIndex;
		// Offset of the next free byte in messageBlock, i.e. the total length mod 64.
		actualBlockOffset = (int)(this.allByteCount & 0x3F);
		this.allByteCount += actualUpdateLength;
		srcIndex = srcStartIndex;
		actualBlockSpace = messageBlockLength - actualBlockOffset;
		// Example: with 60 bytes buffered and 10 new ones, 4 bytes complete and transform the
		// block, no whole 64-byte run remains, and the last 6 go to offsets 0 to 5.
		if((int)actualUpdateLength >= actualBlockSpace){ // 입력이 현재 블럭의 남은 공간을 채울 만큼 큰 경우
			while(actualBlockSpace != 0){
				this.messageBlock[actualBlockOffset++] = src[srcIndex++];
				--actualBlockSpace;
			}
			transform(this.messageBlock, 0);

			// Full blocks are hashed directly from src without copying.
			while((srcIndex + messageBlockLength - 1) < srcEndIndex){ // 버퍼를 64바이트 단위로 계속 변환한다.
				transform(src, srcIndex);
				srcIndex += messageBlockLength;
			}

			actualBlockOffset = 0;
		}

		// 남아 있는 입력값을 저장한다
		actualBlockSpace = srcEndIndex - srcIndex;
		if(actualBlockSpace > 0){
			for(int i=0; i<actualBlockSpace; ++i){
				this.messageBlock[actualBlockOffset++] = src[srcIndex++];
			}
		}
		return true;
	}

	public int digest(byte[] dst, int dstStartIndex){
		if(dst == null)
			return -1;
		if(dstStartIndex < 0)
			return -1;
		if(dst.length - dstStartIndex < digestLength)
			return -1;

		/* Pt.1 입력 총비트 길이를 64bit 값의 빅 엔디안 형식으로 채운다. */
		long actualBitLength = this.allByteCount * 8;
		// The bit length is taken before padding because the update calls below raise
		// allByteCount; shift runs 56, 48, ..., 0 to give big-endian order.
		long shift = messageBlockLength;
		for(int i=0; i < this.bits.length; ++i){ // 8바이트.
			shift -= 8;
			this.bits[i] = (byte)((actualBitLength >>> shift) & 0xFF);
		}

		/* Pt.2 패딩 */
		int actualBlockOffset = (int)(this.allByteCount & 0x3F);
		int padLength;
		// Pads until the length is 56 mod 64, leaving room for the 8 length bytes: offset 3 needs
		// 53 bytes, and offset 60 needs 60 to reach 120.
		if(actualBlockOffset < 56) // 56 = 64 - 8 = 블록사이즈 - 길이비트
			padLength = 56 - actualBlockOffset;
		else
			padLength = (56 + 64) - actualBlockOffset;
		update(this.padding, 0, padLength); // 패딩 비트

		/* Pt.3 */
		update(this.bits, 0, this.bits.length);

		/* Pt.4 최종 정리 (H0~H4) */
		int dstIndex = dstStartIndex;
		this.longArray[0] = this.H0;
		this.longArray[1] = this.H1;
		this.longArray[2] = this.H2;
		this.longArray[3] = this.H3;
		this.longArray[4] = this.H4;

		// Writes each chaining word big-endian; the earlier length check guarantees room for all
		// 20 bytes.
		for(long temp:this.longArray){
			dst[dstIndex++] = (byte)((temp >> 24) & 0xFF);
			dst[dstIndex++] = (byte)((temp >> 16) & 0xFF);
			dst[dstIndex++] = (byte)((temp >> 8) & 0xFF);
			dst[dstIndex++] = (byte)(temp & 0xFF);
		}
		// Returns dstStartIndex + 20.
		return dstIndex;
	}
}
