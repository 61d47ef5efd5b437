package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 赫夫曼解码器：与HuffmanEncoder互逆，以及RFC 7541 5.2节的错误情况。
 */
public class HuffmanDecoderTest {
	private final HuffmanDecoder decoder = new HuffmanDecoder();

	private byte[] decode(byte[] code) {
		// A null output buffer only measures. The first call returns the decoded length and the
		// second call writes the bytes.
		int n = decoder.update(code, 0, code.length, null, 0);
		assertEquals(true, 0 <= n);
		byte[] out = new byte[n];
		assertEquals(n, decoder.update(code, 0, code.length, out, 0));
		return out;
	}

	@Test
	public void decodesWhatTheEncoderWrites() {
		HuffmanEncoder encoder = new HuffmanEncoder();
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		assertArrayEquals(all, decode(encoder.encodeAll(all)));
		byte[] text = "custom-value".getBytes();
		// 写入offset处，返回写入后的位置
		byte[] code = encoder.encodeAll(text);
		byte[] out = new byte[20];
		// Output starts at offset 5, so the return value is 5 + 12 = 17.
		assertEquals(5 + text.length, decoder.update(code, 0, code.length, out, 5));
	}

	@Test
	public void rejectsEos() {
		// EOS是30个1：4字节中前30位为1，后2位为填充的1。
		byte[] eos = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		assertEquals(HuffmanDecoder.INVALID_ENCODING, decoder.update(eos, 0, eos.length, null, 0));
	}

	@Test
	public void rejectsPaddingLongerThanSevenBits() {
		// '0'是00000（5位），后接11位的1作填充。
		byte[] code = {(byte) 0x07, (byte) 0xff};
		assertEquals(HuffmanDecoder.INVALID_ENCODING, decoder.update(code, 0, code.length, null, 0));
	}

	@Test
	public void rejectsPaddingThatIsNotAllOnes() {
		// '0'是00000，后接3位填充000。
		byte[] code = {(byte) 0x00};
		assertEquals(HuffmanDecoder.INVALID_ENCODING, decoder.update(code, 0, code.length, null, 0));
	}

	@Test
	public void reportsTooSmallOutput() {
		byte[] code = new HuffmanEncoder().encodeAll("www.example.com".getBytes());
		assertEquals(HuffmanDecoder.BUFFER_TOO_SMALL, decoder.update(code, 0, code.length, new byte[4], 0));
	}
}
