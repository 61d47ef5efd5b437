package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * HeaderValueParser的子类：Content-Type的参数与If-None-Match列表。
 */
public class HeaderValueParserTest {

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static int parse(HeaderValueParser p, String value) {
		// ISO-8859-1 maps each character to one byte, so array offsets equal character positions.
		byte[] v = b(value);
		return p.parse(v, 0, v.length);
	}

	@Test
	public void contentTypeParameters() {
		ContentTypeParser p = new ContentTypeParser();
		assertEquals(0, parse(p, " application/x-www-form-urlencoded ; charset=UTF-8"));
		assertTrue(p.isOpen());
		assertFalse(p.isEnd());
		assertEquals(0, p.getPosition());

		assertEquals(0, parse(p, "multipart/form-data; charset=x;boundary=\"a b\"; boundary = XyZ12345 "));
		assertFalse(p.isOpen());
		assertTrue(p.isEnd());
		// 后出现的boundary参数覆盖先前的
		assertEquals(8, p.getPosition());
		byte[] buf = new byte[8];
		assertEquals(8, p.read(buf));
		assertEquals("XyZ12345", new String(buf, StandardCharsets.ISO_8859_1));

		// 只有名称的boundary参数清除先前的值
		assertEquals(0, parse(p, "multipart/form-data; boundary=abcde; boundary"));
		assertEquals(0, p.getPosition());

		assertEquals(-2000, parse(p, "text"));
	}

	@Test
	public void ifNoneMatchList() {
		EntityTagMatcher m = new EntityTagMatcher();
		byte[] tag = b("xx\"v2\"");

		// Offset 3 and length 2 select v2 inside xx"v2", without its quotes.
		assertTrue(m.readTag(tag, 3, 2));
		// Empty list elements between commas are skipped.
		assertEquals(0, parse(m, " \"v1\" ,, \"v2\",\"v3\""));
		assertTrue(m.foundEntityTag());

		// 要查找的标签只用于一次解析
		assertEquals(0, parse(m, "\"v2\""));
		assertFalse(m.foundEntityTag());

		assertTrue(m.readTag(tag, 3, 2));
		// Matching is exact, so "v22" does not match v2. A trailing comma is accepted.
		assertEquals(0, parse(m, "\"v1\", \"v22\" ,"));
		assertFalse(m.foundEntityTag());

		assertTrue(m.readTag(tag, 3, 2));
		assertEquals(-2000, parse(m, "\"v1\", v2"));
		assertEquals(-1030, parse(m, "\"v1\" \"v2\""));
		assertEquals(-2000, parse(m, "\"v1"));

		// Offset 3 plus length 4 runs past the 6-byte array, so the tag is refused.
		assertFalse(m.readTag(tag, 3, 4));
	}
}
