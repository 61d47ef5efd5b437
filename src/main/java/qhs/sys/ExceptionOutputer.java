package qhs.sys;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常输出类。
 */
public class ExceptionOutputer
{
	/**
	 * 返回异常的堆栈跟踪文本。
	 */
	public static String getExceptionString(Throwable e)
	{
		StringWriter sw = new StringWriter();
		// Closing the PrintWriter flushes it into sw before toString() reads the text.
		try (PrintWriter pw = new PrintWriter(sw))
		{
			e.printStackTrace(pw);
		}
		return sw.toString();
	}
}
