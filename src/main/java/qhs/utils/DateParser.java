package qhs.utils;

/**
 * http日期（RFC 7231 7.1.1.1节的IMF-fixdate，例如“Sun, 06 Nov 1994 08:49:37 GMT”）。
 */
public class DateParser {
	/**IMF-fixdate的固定长度*/
	public static final int IMF_FIXDATE_LENGTH = 29;

	private static final byte[][] DAY_NAMES = {
		"Thu".getBytes(), "Fri".getBytes(), "Sat".getBytes(), "Sun".getBytes(),
		"Mon".getBytes(), "Tue".getBytes(), "Wed".getBytes()
	};
	private static final byte[][] MONTH_NAMES = {
		"Jan".getBytes(), "Feb".getBytes(), "Mar".getBytes(), "Apr".getBytes(),
		"May".getBytes(), "Jun".getBytes(), "Jul".getBytes(), "Aug".getBytes(),
		"Sep".getBytes(), "Oct".getBytes(), "Nov".getBytes(), "Dec".getBytes()
	};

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
			if (buffer == null || offset < 0 || buffer.length - offset < IMF_FIXDATE_LENGTH) {
				return -1;
			}
			long days = Math.floorDiv(milliseconds, 86400000L);
			int secondOfDay = (int) (Math.floorMod(milliseconds, 86400000L) / 1000L);
			// 1970-01-01是星期四。
			byte[] dayName = DAY_NAMES[(int) Math.floorMod(days, 7L)];
			// 公历日期（Howard Hinnant的days_from_civil的逆运算）。
			long z = days + 719468L;
			long era = Math.floorDiv(z, 146097L);
			long doe = z - era * 146097L;
			long yoe = (doe - doe / 1460L + doe / 36524L - doe / 146096L) / 365L;
			long doy = doe - (365L * yoe + yoe / 4L - yoe / 100L);
			long mp = (5L * doy + 2L) / 153L;
			int day = (int) (doy - (153L * mp + 2L) / 5L + 1L);
			int month = (int) (mp < 10L ? mp + 3L : mp - 9L);
			long year = yoe + era * 400L + (month <= 2 ? 1L : 0L);

			int p = offset;
			p = put(buffer, p, dayName);
			buffer[p++] = ',';
			buffer[p++] = ' ';
			p = putDigits(buffer, p, day, 2);
			buffer[p++] = ' ';
			p = put(buffer, p, MONTH_NAMES[month - 1]);
			buffer[p++] = ' ';
			p = putDigits(buffer, p, (int) Math.floorMod(year, 10000L), 4);
			buffer[p++] = ' ';
			p = putDigits(buffer, p, secondOfDay / 3600, 2);
			buffer[p++] = ':';
			p = putDigits(buffer, p, secondOfDay / 60 % 60, 2);
			buffer[p++] = ':';
			p = putDigits(buffer, p, secondOfDay % 60, 2);
			buffer[p++] = ' ';
			buffer[p++] = 'G';
			buffer[p++] = 'M';
			buffer[p++] = 'T';
			return p;
		}

		private static int put(byte[] buffer, int p, byte[] bytes) {
			for (byte b : bytes) {
				buffer[p++] = b;
			}
			return p;
		}

		private static int putDigits(byte[] buffer, int p, int value, int width) {
			for (int i = width - 1; 0 <= i; i--) {
				buffer[p + i] = (byte) ('0' + value % 10);
				value /= 10;
			}
			return p + width;
		}
	}
}
