package app.connection;

import qhs.codec.Transformer;

public class VarIntEncoder implements Transformer {
	private static void ReadMe() {
		/*
		 * 目前的实现, 假如bits为8, 输入255, 会输出255和0, 也就是说255用了两个输出字节表示. 这看起来似乎不太合理.
		 */
	}

	// Values below the outBits prefix maximum take one byte; larger values write the maximum,
	// then the remainder in 7-bit groups. A null output only counts the bytes.
	@Override
	public int transform(int input, byte[] output, int outOff, int outBits) {
		int off = outOff;
		// For example, outBits 5 gives 31 and outBits 8 gives 255. Inputs equal to this maximum
		// already take the multi-byte form.
		int carryOverflower = -1 >>> 32 - outBits;
		if (input < carryOverflower) {
			if (output == null) {
				off++;
			} else {
				if (off >= output.length) {
					return -1;
				}
				output[off++] = (byte) input;
			}
		} else {
			if (output == null) {
				off++;
			} else {
				if (off >= output.length) {
					return -1;
				}
				output[off++] = (byte) carryOverflower;
			}
			
			input -= carryOverflower;
			// Least significant 7 bits come first, with the high bit set on every byte except the
			// last.
			for (; input >= 0x80; input /= 0x80) {
				if (output == null) {
					off++;
				} else {
					if (off >= output.length) {
						return -1;
					}
					output[off++] = (byte) (input % 0x80 + 0x80);
				}
			}
			
			if (output == null) {
				off++;
			} else {
				if (off >= output.length) {
					return -1;
				}
				output[off++] = (byte) input;
			}
		}
		
		// Returns the offset after the last byte, or -1 when output runs out of room.
		return off;
	}
}
