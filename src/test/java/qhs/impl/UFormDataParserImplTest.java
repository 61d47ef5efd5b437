package qhs.impl;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qhs.interfaces.UFormDataListener;

/**
 * application/x-www-form-urlencoded解码的规则与出错路径。
 */
public class UFormDataParserImplTest {

	private final List<String> items = new ArrayList<String>();
	private final UFormDataParserImpl parser = new UFormDataParserImpl();

	private int parse(String form, int charBufferSize) throws Exception {
		items.clear();
		byte[] in = form.getBytes(StandardCharsets.ISO_8859_1);
		return parser.parse(in, 0, in.length, new UFormDataListener() {
			@Override
			public boolean gotName(char[] buffer, int length) {
				items.add(new String(buffer, 0, length));
				return true;
			}

			@Override
			public boolean gotValue(char[] buffer, int length) {
				items.add("=" + new String(buffer, 0, length));
				return true;
			}
		}, new char[charBufferSize]);
	}

	@Test
	public void decoding() throws Exception {
		// "%2B"仍是'+'；"="之后的'='属于值；空值
		assertEquals(0, parse("a=%2B+%2b&b=x=y&c=", 16));
		assertEquals("[a, =+ +, b, =x=y, c, =]", items.toString());
		// 无效的UTF-8字节组与未编码的非ASCII字节变为U+FFFD
		assertEquals(0, parse("a=%C3x&b=%FF&c=\u00e9", 16));
		assertEquals("[a, =\uFFFDx, b, =\uFFFD, c, =\uFFFD]", items.toString());
	}

	@Test
	public void errors() throws Exception {
		assertEquals(-40, parse("a=%G1", 16));
	}
}
