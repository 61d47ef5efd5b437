package qhs.impl;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;

/**
 * multipart/form-data分析器的出错路径。
 */
public class MFormDataParserImplTest {

	private static final byte[] BOUNDARY = "abcde".getBytes(StandardCharsets.US_ASCII);

	private static int parse(String body) {
		byte[] in = body.getBytes(StandardCharsets.US_ASCII);
		// The listener accepts everything, so any error result comes from the parser itself.
		return new MFormDataParserImpl().parse(in, 0, in.length, BOUNDARY, BOUNDARY.length, new MFormDataListener() {
			@Override
			public boolean parsedHeaders(MFormDataParser.Header[] headers, int headerCount) {
				return true;
			}

			@Override
			public boolean readingBodyArea(byte[] buffer, int length) {
				return true;
			}

			@Override
			public boolean readBodyArea() {
				return true;
			}
		});
	}

	@Test
	public void errorCodes() {
		// content-disposition头域值由ContentDispositionParser分析
		assertEquals(MFormDataParser.ParsingResults.INVALID_HEADER_AREA,
			parse("--abcde\r\ncontent-disposition: form-data;=x\r\n\r\nv\r\n--abcde--"));
	}
}
