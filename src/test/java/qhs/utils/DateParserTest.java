package qhs.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateParserTest {

	private static String format(long milliseconds, int offset) {
		DateParser.Date date = new DateParser.Date();
		date.setMilliseconds(milliseconds);
		// An IMF-fixdate is always 29 bytes; getDate returns the index just after the date.
		byte[] buffer = new byte[offset + 29];
		assertEquals(offset + 29, date.getDate(buffer, offset));
		return new String(buffer, offset, 29);
	}

	@Test
	public void writesImfFixdate() {
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", format(784111777000L, 0));
		// 闰日，毫秒部分被舍去，写在偏移处
		assertEquals("Tue, 29 Feb 2000 23:59:59 GMT", format(951868799999L, 3));
		// A 28-byte buffer is one byte short, giving -1.
		assertEquals(-1, new DateParser.Date().getDate(new byte[28], 0));
	}
}
