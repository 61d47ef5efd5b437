package qhs.impl;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qhs.TestSupport;

/**
 * application/x-www-form-urlencoded解码的规则与出错路径。
 */
public class UFormDataParserImplTest {

	private final UFormDataParserImpl parser = new UFormDataParserImpl();
	private TestSupport.Pairs pairs;

	private int parse(String form) throws Exception {
		pairs = new TestSupport.Pairs();
		byte[] in = form.getBytes(StandardCharsets.ISO_8859_1);
		return parser.parse(in, 0, in.length, pairs, new char[16]);
	}

	@Test
	public void decoding() throws Exception {
		// "%2B"仍是'+'；"="之后的'='属于值；空值
		assertEquals(0, parse("a=%2B+%2b&b=x=y&c="));
		// pairs records each value with a leading '=', so the empty value of "c=" shows as "=".
		assertEquals("[a, =+ +, b, =x=y, c, =]", pairs.items.toString());
		// 无效的UTF-8字节组与未编码的非ASCII字节变为U+FFFD
		assertEquals(0, parse("a=%C3x&b=%FF&c=\u00e9"));
		assertEquals("[a, =\uFFFDx, b, =\uFFFD, c, =\uFFFD]", pairs.items.toString());
	}

	@Test
	public void errors() throws Exception {
		// A '%' not followed by two hex digits makes parse return -40.
		assertEquals(-40, parse("a=%G1"));
	}
}
