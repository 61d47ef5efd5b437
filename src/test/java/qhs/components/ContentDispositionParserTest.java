package qhs.components;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Content-Disposition的类型与name、filename参数。
 */
public class ContentDispositionParserTest {

	/**
	 * ISO-8859-1 maps each char to exactly one byte, so test strings and the parser's byte arrays
	 * convert back and forth unchanged.
	 */
	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String s(byte[] bs) {
		return new String(bs, StandardCharsets.ISO_8859_1);
	}

	private final ContentDispositionParser p = new ContentDispositionParser();

	/**
	 * Returns the parser's status: 0 on success, and a distinct negative code for each kind of
	 * error, as checked in errors().
	 */
	private int parse(String value) {
		byte[] v = b(value);
		return p.parse(v, 0, v.length);
	}

	@Test
	public void parameters() {
		// Spaces around the type and parameters are accepted, and the unknown parameter x is
		// ignored.
		assertEquals(0, parse(" form-data ; x=1; name=\"field 1\"; filename=a.txt "));
		assertEquals("field 1", s(p.getNameParameterValue()));

		// 参数名称区分大小写；后出现的同名参数覆盖先前的；无值的参数被跳过
		assertEquals(0, parse("attachment;NAME=x;name=a;name=\"b\";filename"));
		assertEquals("b", s(p.getNameParameterValue()));
	}

	@Test
	public void errors() {
		assertEquals(-2000, parse("form/data"));
		assertEquals(-2003, parse("form-data;"));
		assertEquals(-2003, parse("form-data; =x"));
		assertEquals(-2001, parse("form-data; name x"));
		assertEquals(-2004, parse("form-data; name="));
		assertEquals(-2002, parse("form-data; name=\"x"));
		assertEquals(-2002, parse("form-data; name=a b"));
	}
}
