package qhs.utils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * http日期（RFC 7231 7.1.1.1节的IMF-fixdate，例如“Sun, 06 Nov 1994 08:49:37 GMT”）。
 */
public class DateParser {
	/**IMF-fixdate的固定长度*/
	private static final int IMF_FIXDATE_LENGTH = 29;

	/**
	 * Locale.US keeps day and month names in English whatever the default locale is. The UTC zone
	 * makes the literal GMT true. The formatter is immutable, so one static instance serves all
	 * callers.
	 */
	private static final DateTimeFormatter IMF_FIXDATE =
		DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	/**
	 * 一个时刻（UTC），可写成IMF-fixdate。不支持并行调用。
	 */
	public static class Date {
		private long milliseconds = 0;

		/**
		 * 设置时刻。
		 *
		 * @param milliseconds 自1970-01-01T00:00:00Z起的毫秒数
		 */
		public void setMilliseconds(long milliseconds) {
			this.milliseconds = milliseconds;
		}

		/**
		 * 把时刻写成IMF-fixdate（29字节）。
		 *
		 * @param buffer 目标缓冲区
		 * @param offset 写入位置
		 * @return 写入后的位置；buffer空间不足时返回-1
		 */
		public int getDate(byte[] buffer, int offset) {
			// Space is checked before formatting. With only 10 bytes left after offset, nothing is
			// written and -1 is returned.
			if (buffer.length - offset < IMF_FIXDATE_LENGTH) {
				return -1;
			}
			// Example: 0 ms formats as "Thu, 01 Jan 1970 00:00:00 GMT", which is exactly 29 ASCII
			// bytes.
			byte[] date = IMF_FIXDATE.format(Instant.ofEpochMilli(milliseconds)).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(date, 0, buffer, offset, date.length);
			return offset + date.length;
		}
	}
}
