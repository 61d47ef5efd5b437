package qhs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.connection.HpackDecoder;
import qhs.TestSupport;
import qhs.interfaces.HTTPRequest;
import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;

/**
 * 服务模块经HTTPRequest解析表单载荷体：content-type头域来自HPACK解码的请求头块。
 */
public class HTTPRequestImplTest {

	/** 只含一个content-type头域（不索引的字面量，新名称）的请求 */
	static HTTPRequest request(String contentType, byte[] body) {
		// HPACK literal without indexing, new name: 0x00, then a 7-bit length with the Huffman bit
		// clear, then the raw bytes, for the name and again for the value. A single length byte
		// only holds values up to 126.
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(0x00);
		block.write(12);
		block.writeBytes("content-type".getBytes(StandardCharsets.ISO_8859_1));
		block.write(contentType.length());
		block.writeBytes(contentType.getBytes(StandardCharsets.ISO_8859_1));

		HpackDecoder decoder = TestSupport.decoder(TestSupport.table(4096));
		// The request can see content-type only if this block decodes.
		assertTrue(decoder.decode(block.toByteArray()));

		HTTPRequestImpl request = new HTTPRequestImpl();
		// The body length is passed separately from the array.
		request.init(decoder, null, body, body.length);
		return new qhs.impl.outer.HTTPRequest(request);
	}

	/** 记录各分块的头域与BodyArea，以及每个分块收到BodyArea的次数 */
	static class Parts implements MFormDataListener {
		final List<String> headers = new ArrayList<String>();
		final List<String> bodies = new ArrayList<String>();
		final List<Integer> calls = new ArrayList<Integer>();
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private int count;

		@Override
		public boolean parsedHeaders(MFormDataParser.Header[] hs, int n) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				sb.append(new String(hs[i].getName(), StandardCharsets.ISO_8859_1)).append(": ")
					.append(new String(hs[i].getValue(), StandardCharsets.ISO_8859_1)).append('|');
			}
			headers.add(sb.toString());
			return true;
		}

		@Override
		public boolean readingBodyArea(byte[] buffer, int length) {
			body.write(buffer, 0, length);
			count++;
			return true;
		}

		@Override
		public boolean readBodyArea() {
			bodies.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
			calls.add(count);
			body.reset();
			count = 0;
			return true;
		}
	}

	@Test
	public void urlencodedBody() throws Exception {
		// %41 becomes A and + a space. The percent-encoded UTF-8 decodes to 中 and a surrogate
		// pair, and flag has no '=', so it yields a name only.
		HTTPRequest r = request("application/x-www-form-urlencoded; charset=UTF-8",
			"a=%41b+c&name=%E4%B8%AD%F0%9F%98%80&flag".getBytes(StandardCharsets.US_ASCII));
		TestSupport.Pairs pairs = new TestSupport.Pairs();
		r.parsePayloadBody(pairs, new byte[100], new char[32]);
		assertEquals("[a, =Ab c, name, =中\uD83D\uDE00, flag]", pairs.items.toString());

		// 载荷体不属于所请求的媒体类型
		try {
			// A urlencoded body does not match the multipart parser, so an exception is expected.
			r.parsePayloadBody(new Parts(), new byte[100]);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void multipartBodyWithFileSplitAcrossCalls() throws Exception {
		StringBuilder file = new StringBuilder();
		// 10 lines of 6 bytes plus 20 of 7 make 200 bytes. That exceeds the 100-byte buffer, so
		// the file arrives in several readingBodyArea calls.
		for (int i = 0; i < 30; i++) file.append("line").append(i).append('\n');
		// The "\r\n--X" in part b starts like a delimiter but not the full boundary, so it stays
		// in the body.
		String body = "--XyZ12345\r\n"
			+ "Content-Disposition: form-data; name=\"a\"\r\n\r\n"
			+ "1\r\n"
			+ "--XyZ12345\r\n"
			+ "Content-Disposition: form-data; name=\"b\"\r\n\r\n"
			+ "two\r\n--X\r\n"
			+ "--XyZ12345\r\n"
			+ "Content-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\n"
			+ file
			+ "\r\n--XyZ12345--";
		// The boundary is quoted, and the quotes are not part of the delimiter.
		HTTPRequest r = request("multipart/form-data; boundary=\"XyZ12345\"", body.getBytes(StandardCharsets.US_ASCII));
		Parts parts = new Parts();
		r.parsePayloadBody(parts, new byte[100]);

		assertEquals(3, parts.bodies.size());
		assertEquals("Content-Disposition: form-data; name=\"a\"|", parts.headers.get(0));
		assertEquals("Content-Disposition: form-data; name=\"f\"; filename=\"f.txt\"|Content-Type: text/plain|",
			parts.headers.get(2));
		assertEquals("1", parts.bodies.get(0));
		// 类似分界线的字节仍属于BodyArea
		assertEquals("two\r\n--X", parts.bodies.get(1));
		assertEquals(file.toString(), parts.bodies.get(2));
		assertTrue("file in " + parts.calls.get(2) + " calls", parts.calls.get(2) > 1);
	}
}
