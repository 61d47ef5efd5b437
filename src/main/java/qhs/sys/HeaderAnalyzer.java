package qhs.sys;

import java.nio.charset.StandardCharsets;

/**
 * 答复头域分析器，由{@link ResponseHeaderCreater#setHeaderAnalyzer(Object)}安装。<br>
 * getMethods()依次给出：名称检查方法、内容类型头域判定方法、值规范化方法。<br>
 * 不支持并行调用（ResponseHeaderCreater的调用是同步的）。
 */
public class HeaderAnalyzer
{
	/**http/2禁止的连接专用头域（RFC 7540 8.1.2.2）*/
	private static final String[] CONNECTION_SPECIFIC_HEADERS = {
		"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"
	};

	/**最近一次检查的名称是否为content-type*/
	private boolean contentTypeHeader = false;

	public String[] getMethods()
	{
		// These names must match the public methods below, in this order; renaming a method means
		// changing this list too.
		return new String[] {"checkHeaderName", "isContentTypeHeader", "getNormalizedValue"};
	}

	/**
	 * 检查（ResponseHeaderCreater已检查非空并转为小写的）头域名称：必须是token（RFC 7230 3.2.6），
	 * 且不能是http/2禁止的连接专用头域。
	 *
	 * @throws IllegalArgumentException 名称无效时抛出
	 */
	public void checkHeaderName(String name)
	{
		// Reset first, so a name that fails a check never leaves a true value from an earlier
		// name.
		this.contentTypeHeader = false;
		for (int i = 0; i < name.length(); i++)
		{
			if (!isTokenChar(name.charAt(i)))
				throw new IllegalArgumentException("无效头域名称：" + name);
		}
		for (String h : CONNECTION_SPECIFIC_HEADERS)
		{
			if (h.equals(name))
				throw new IllegalArgumentException("http/2禁止的头域：" + name);
		}
		// Set only after both checks pass; getNormalizedValue reads this for the next value.
		this.contentTypeHeader = "content-type".equals(name);
	}

	/**
	 * @return 最近一次通过检查的名称是否为content-type
	 */
	public boolean isContentTypeHeader()
	{
		return this.contentTypeHeader;
	}

	/**
	 * 规范化（ResponseHeaderCreater已检查非null的）头域值：去掉首尾的空格与制表符，不允许CR、LF与NUL；
	 * 内容类型头域的媒体类型（分号之前的部分）转为小写。值以UTF-8编码。
	 *
	 * @throws IllegalArgumentException 值无效时抛出
	 */
	public byte[] getNormalizedValue(String value)
	{
		int start = 0;
		int end = value.length();
		// Only spaces and tabs are trimmed, e.g. "  text/html; charset=UTF-8\t" becomes
		// "text/html; charset=UTF-8".
		while (start < end && (value.charAt(start) == ' ' || value.charAt(start) == '\t'))
			start++;
		while (start < end && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == '\t'))
			end--;
		String v = value.substring(start, end);
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			// Checked after trimming, so a CR or LF anywhere, including at the ends, is rejected;
			// a value must stay on one header line.
			if (c == '\r' || c == '\n' || c == 0)
				throw new IllegalArgumentException("无效头域值：" + value);
		}
		if (this.contentTypeHeader)
		{
			// Parameters keep their case: "Text/HTML; Charset=UTF-8" becomes "text/html;
			// Charset=UTF-8".
			int semicolon = v.indexOf(';');
			if (semicolon < 0)
				v = v.toLowerCase();
			else
				v = v.substring(0, semicolon).toLowerCase() + v.substring(semicolon);
		}
		return v.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean isTokenChar(char c)
	{
		if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c && c <= '9')
			return true;
		// Token characters other than letters and digits.
		return 0 <= "!#$%&'*+-.^_`|~".indexOf(c);
	}
}
