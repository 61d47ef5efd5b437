package qhs.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qhs.interfaces.ResponseHeader;

/**
 * 装上HeaderAnalyzer后，ResponseHeaderCreater检查名称并规范化值。
 */
public class ResponseHeaderCreaterTest {

	private static String value(ResponseHeader h) {
		byte[] b = new byte[100];
		return new String(b, 0, h.getValue(b, 0), StandardCharsets.UTF_8);
	}

	@Test
	public void createsCheckedAndNormalizedHeaders() throws Throwable {
		// The analyzer is installed through a static setter before any create call.
		ResponseHeaderCreater.setHeaderAnalyzer(new HeaderAnalyzer());
		// The name is lowercased and the value trimmed, with the media type lowercased; the
		// parameter value keeps its case.
		ResponseHeader h = ResponseHeaderCreater.create("Content-Type", " Text/HTML; charset=UTF-8\t");
		assertEquals("content-type", h.getName());
		assertEquals("text/html; charset=UTF-8", value(h));
		assertEquals("no-cache, no-store", value(ResponseHeaderCreater.create("cache-control", "no-cache, no-store")));

		// Refused: connection as a response field, a space in a name, and CR LF in a value, which
		// would start a second field.
		for (String[] bad : new String[][] {{"connection", "close"}, {"x bad", "1"}, {"x-a", "1\r\nx-b: 2"}}) {
			try {
				ResponseHeaderCreater.create(bad[0], bad[1]);
				fail(bad[0]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
