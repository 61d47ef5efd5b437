/*
 * Encodes a byte range as standard Base64 with '=' padding into a caller's buffer. The constructor
 * fills the lookup table once. encode maps each full 3-byte group to four table indices, then pads
 * a 1- or 2-byte tail. It returns the next free destination index, or -1 when dst runs out.
 */
package qhs.utils;

public class BASE64Encoder {
	
	/**
	 * Indices 0 to 63 hold A–Z, a–z, 0–9, '+', '/', and index 64 holds '=', so padding uses the
	 * same lookup as data.
	 */
	private final byte[] alphabet = new byte[64 + 1]; // + 1는 '='을 위한 공간

	public BASE64Encoder(){
		int index = 0;
		for(int i=0; i<26; ++i){
			this.alphabet[index++] = (byte)('A' + i);
		}
		for(int i=0; i<26; ++i){
			this.alphabet[index++] = (byte)('a' + i);
		}
		for(int i=0; i<10; ++i){
			this.alphabet[index++] = (byte)('0' + i);
		}
		this.alphabet[index++] = (byte)'+';
		this.alphabet[index++] = (byte)'/';
		this.alphabet[index++] = (byte)'=';
	}
	
	/**
	 * BASE64Encoder.
	 * 
	 * @param src 소오스. not null.
	 * @param srcStartIndex 소오스 시작 인덱스. not negative.
	 * @param srcEndIndex 소오스 마지막 인덱스. not (endIndex <= startIndex) && not (bytes.length < endIndex). 3의 배수가 아니면 '='으로 채운다.
	 * @param dst 버퍼. not null.
	 * @param dstStartIndex 버퍼 인덱스. not negative.
	 * @return -1 errror, otherwise 진행된 버퍼의 인덱스를 반환한다.
	 */
	public int encode(byte[] src, int srcStartIndex, int srcEndIndex, byte[] dst, int dstStartIndex){
		int srcEncodeSize = srcEndIndex - srcStartIndex;
		// Example: 5 source bytes give quotient 1 and remainder 2, so 4 + 4 = 8 output bytes.
		int quotient = srcEncodeSize / 3; // 몫
		int remainder = srcEncodeSize % 3; // 나머지
		
		int srcIndex = srcStartIndex;
		int dstIndex = dstStartIndex;
		
		int byte1, byte2;
		
		for(int i=0; i<quotient; ++i){
			// Masking before shifting drops the byte's sign extension, keeping every index in
			// 0..63; e.g. 0x4D gives 19, which is 'T'.
			byte1 = (src[srcIndex] & 0xFC) >>> 2; // 11111100
			// Each write is checked first; when -1 is returned, bytes already written stay in dst.
			if(dst.length <= dstIndex)
				return -1;
			dst[dstIndex++] = this.alphabet[byte1];
			
			byte1 = (src[srcIndex] & 0x03) << 4; // 00000011
			++srcIndex;
			byte2 = (src[srcIndex] & 0xF0) >>> 4; // 11110000
			byte1 = byte1 | byte2;
			if(dst.length <= dstIndex)
				return -1;
			dst[dstIndex++] = this.alphabet[byte1];
			
			byte1 = (src[srcIndex] & 0x0F) << 2; // 00001111
			++srcIndex;
			byte2 = (src[srcIndex] & 0xC0) >>> 6; // 11000000
			byte1 = byte1 | byte2;
			if(dst.length <= dstIndex)
				return -1;
			dst[dstIndex++] = this.alphabet[byte1];
			
			byte1 = src[srcIndex] & 0x3F; // 00111111
			if(dst.length <= dstIndex)
				return -1;
			dst[dstIndex++] = this.alphabet[byte1];
			++srcIndex;
		}
		
		if(0 < remainder){
			byte1 = (src[srcIndex] & 0xFC) >>> 2; // 11111100
			if(dst.length <= dstIndex)
				return -1;
			dst[dstIndex++] = this.alphabet[byte1];
			
			// One leftover byte yields two characters and two '='; two leftover bytes yield three
			// characters and one '=' (the shared write below).
			if(remainder == 1){
				byte1 = (src[srcIndex] & 0x03) << 4; // 00000011
				if(dst.length <= dstIndex)
					return -1;
				dst[dstIndex++] = this.alphabet[byte1];
				if(dst.length <= dstIndex)
					return -1;
				dst[dstIndex++] = this.alphabet[64]; // =
			}else {
				byte1 = (src[srcIndex] & 0x03) << 4; // 00000011
				++srcIndex;
				byte2 = (src[srcIndex] & 0xF0) >>> 4; // 11110000
				byte1 = byte1 | byte2;
				if(dst.length <= dstIndex)
					return -1;
				dst[dstIndex++] = this.alphabet[byte1];
				
				byte1 = (src[srcIndex] & 0x0F) << 2; // 00001111
				if(dst.length <= dstIndex)
					return -1;
				dst[dstIndex++] = this.alphabet[byte1];
			}
			if(dst.length <= dstIndex)
				return -1;
			dst[dstIndex++] = this.alphabet[64]; // =
		}
		// One past the last written byte: dstStartIndex plus 4 per started 3-byte group.
		return dstIndex;
	}
}
