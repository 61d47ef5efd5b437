/*
 * Decodes a prefixed integer: the low startBits bits of the first byte, and when they are all
 * ones, continuation bytes of 7 bits each, least significant first, added to that prefix maximum.
 * decode returns the position after the value or a DecodeResult code, and getRemaining returns the
 * last decoded value.
 */
package app.connection;

import qhs.codec.Decoder;

public class VarintDecoder implements Decoder
{
	private final long maxValue;
	private long value;
	
	public VarintDecoder()
	{
		// Keeps 31 one-bits, so values above 2^31-1 are rejected and the int cast in getRemaining
		// cannot turn negative.
		maxValue = -1L >>> 33;
		value = 0;
	}
	
	private static void ReadMe(){}
	
	@Override
	public int decode(final byte[] bytes, int pos, final int limit, final int startBits)
	{
		// With startBits 5 the mask is 0x1f; the bytes 0x1f 0x9a 0x0a give 26 + 10*128 + 31 =
		// 1337.
		final long head = -1L >>> 64 - startBits;
		
		if(pos < limit)
		{
			// No progress is kept between calls, so after RESULT_NEED_MORE a retry must start
			// again at the value's first byte.
			value = bytes[pos++] & head;
			
			// 前缀位全为 1 时，后续字节按每组 7 位、低位在前累加
			if(value >= head)
			{
				value = 0;
				long b = 0, offset = 0;
				do
				{
					if(pos < limit)
					{
						b = bytes[pos++];
						b &= 0xffL;
						
						value += (b & 0x7fL) * (1L << offset);
						if(maxValue < value)
						{
							return DecodeResult.RESULT_ERROR;
						}
						
						offset += 7;
					}
					else
					{
						return DecodeResult.RESULT_NEED_MORE;
					}
				}
				while((b & 0x80L) == 0x80L);
				
				value += head;
				if(maxValue < value)
				{
					return DecodeResult.RESULT_ERROR;
				}
			}
			
			return pos;
		}
		else
		{
			return DecodeResult.RESULT_NEED_MORE;
		}
	}
	
	@Override
	public int getRemaining()
	{
		return (int) value;
	}
}
