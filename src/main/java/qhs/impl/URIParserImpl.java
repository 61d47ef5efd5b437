package qhs.impl;

import app.connection.NameValueParser;
import qhs.config.ConfigTool;
import qhs.codec.ValueNodeSource;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser;
import qhs.interfaces.URIParser;

/**
 * 请求URI解析器：把请求的:scheme、:authority与:path头域值分解为scheme、userinfo、host（IPv4、IPv6、reg-name）、
 * port、path与query（RFC 3986）。<br>
 * :path可以是origin-form（"/a/b?x=1"）、absolute-form（"https://host/a"，其scheme与authority优先于:scheme与:authority）
 * 或"*"。<br>
 * 配置格式："PathComponentMaxLength=N, QueryComponentMaxLength=M"（字节数，N、M为正整数）。
 */
public class URIParserImpl implements URIParser
{
	/**
	 * HOST_NONE remains when there is no authority or the last parse failed, so all three isXxx
	 * methods return false.
	 */
	private static final int HOST_NONE = 0;
	private static final int HOST_IPV4 = 1;
	private static final int HOST_IPV6 = 2;
	private static final int HOST_REGNAME = 3;

	/** 路径部件的允许最大长度（原始字节） */
	private final int pathMaxLength;

	/** 查询部件的允许最大长度（原始字节） */
	private final int queryMaxLength;

	/** 用于parseQuery的表单数据分析器 */
	private final UFormDataParser formDataParser;

	/** 原始字节：scheme + authority + :path，各部件为其中的[start, end)范围 */
	private byte[] raw = new byte[256];

	/** pct-decoded之后的userinfo、host、path、query，各部件为其中的[start, end)范围 */
	private byte[] decoded = new byte[256];

	/**
	 * All ranges describe the last successful parse; each parse or fail resets them. Getters
	 * return copies, so results stay valid after the next parse.
	 */
	private int uriStart, uriEnd;
	private int schemeStart, schemeEnd;
	private int userinfoStart, userinfoEnd, userinfoDecodedStart, userinfoDecodedEnd;
	private int hostStart, hostEnd, hostDecodedStart, hostDecodedEnd;
	private int pathStart, pathEnd, pathDecodedStart, pathDecodedEnd;
	private int queryStart, queryEnd, queryDecodedStart, queryDecodedEnd;
	private int decodedLength;
	private int hostType;
	private int port;

	public URIParserImpl(String cfg, UFormDataParser formDataParser)
	{
		// -1 means "not given". If a key appears twice, the later value wins. An invalid value
		// also becomes -1 and is rejected below.
		final int[] limits = {-1, -1};
		final byte[] pathName = "PathComponentMaxLength".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		final byte[] queryName = "QueryComponentMaxLength".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		final byte[] cfgBytes = cfg.getBytes(java.nio.charset.StandardCharsets.UTF_8);

		NameValueParser cfgParser = new NameValueParser();
		cfgParser.setListener(new ValueNodeSource.Listener() {
			@Override
			public void gotValueNode(ValueNodeSource.ValueNode node) {
				if (node.getTag() == 0) return;
				if (node.matchesKey(pathName)) {
					limits[0] = toPositiveInt(node.getValueBytes());
				}
				else if (node.matchesKey(queryName)) {
					limits[1] = toPositiveInt(node.getValueBytes());
				}
			}
		});
		// An empty config or a non-zero parse result is rejected. Unknown keys are ignored.
		if (cfgBytes.length == 0 || 0 != cfgParser.parse(cfgBytes, 0, cfgBytes.length)) {
			throw new IllegalArgumentException("URI分析器的配置错误：" + cfg);
		}
		if (limits[0] <= 0) {
			throw new IllegalArgumentException("URI分析器的配置不存在有效的PathComponentMaxLength：" + cfg);
		}
		if (limits[1] <= 0) {
			throw new IllegalArgumentException("URI分析器的配置不存在有效的QueryComponentMaxLength：" + cfg);
		}
		this.pathMaxLength = limits[0];
		this.queryMaxLength = limits[1];
		this.formDataParser = formDataParser;
		// Sets empty ranges and port -1, so getters called before any parse return empty values.
		clear();
	}

	/** 十进制整数（ConfigTool.getIntValue）；无效时返回-1 */
	private static int toPositiveInt(byte[] value)
	{
		// Zero or negative numbers are returned as they are; the constructor's <= 0 checks reject
		// them.
		try {
			return ConfigTool.getIntValue(new String(value, java.nio.charset.StandardCharsets.US_ASCII));
		} catch (Exception e) {
			return -1;
		}
	}

	private void clear()
	{
		uriStart = uriEnd = 0;
		schemeStart = schemeEnd = 0;
		userinfoStart = userinfoEnd = userinfoDecodedStart = userinfoDecodedEnd = 0;
		hostStart = hostEnd = hostDecodedStart = hostDecodedEnd = 0;
		pathStart = pathEnd = pathDecodedStart = pathDecodedEnd = 0;
		queryStart = queryEnd = queryDecodedStart = queryDecodedEnd = 0;
		decodedLength = 0;
		hostType = HOST_NONE;
		port = -1;
	}

	/**
	 * Resets every range, so a failed parse leaves no partly filled component.
	 */
	private boolean fail()
	{
		clear();
		return false;
	}

	@Override
	public boolean parse(byte[] scheme, byte[] authority, byte[] path)
	{
		clear();
		// Must run after clear(), so a rejected call also leaves the earlier result erased.
		if (path == null || path.length == 0) return false;

		{//把三个头域值拷贝到raw中
			// Decoding only shrinks bytes (3 raw bytes to 1), so decoded never needs more room
			// than raw. Example: "https" + "a.b" + "/x" gives size 10. Both buffers grow together
			// and never shrink.
			int size = path.length + (scheme == null ? 0 : scheme.length) + (authority == null ? 0 : authority.length);
			if (raw.length < size) {
				raw = new byte[size];
				decoded = new byte[size];
			}
		}
		int n = 0;
		int authorityStart = -1, authorityEnd = -1;
		if (scheme != null) {
			System.arraycopy(scheme, 0, raw, n, scheme.length);
			schemeStart = n;
			n += scheme.length;
			schemeEnd = n;
		}
		// An empty authority header is treated as absent.
		if (authority != null && authority.length > 0) {
			System.arraycopy(authority, 0, raw, n, authority.length);
			authorityStart = n;
			n += authority.length;
			authorityEnd = n;
		}
		System.arraycopy(path, 0, raw, n, path.length);
		uriStart = n;
		n += path.length;
		uriEnd = n;

		// raw[i] is in range because path is non-empty.
		int i = uriStart;
		boolean asterisk = false;
		if (raw[i] != '/') {
			// Only the one-byte path "*" is the asterisk form; it has no query.
			if (uriEnd - uriStart == 1 && raw[i] == '*') {//OPTIONS *
				asterisk = true;
				pathStart = uriStart;
				pathEnd = uriEnd;
			}
			else {//absolute-form: scheme "://" authority path-abempty ["?" query]
				int j = i;
				while (j < uriEnd && raw[j] != ':' && raw[j] != '/') j++;
				if (j + 2 >= uriEnd || raw[j] != ':' || raw[j + 1] != '/' || raw[j + 2] != '/') return fail();
				schemeStart = i;
				schemeEnd = j;
				authorityStart = j + 3;
				authorityEnd = authorityStart;
				while (authorityEnd < uriEnd && raw[authorityEnd] != '/' && raw[authorityEnd] != '?') authorityEnd++;
				i = authorityEnd;
			}
		}

		// An empty scheme (null or zero-length header) is not validated.
		if (schemeEnd > schemeStart && !isScheme(schemeStart, schemeEnd)) return fail();
		// The authority is parsed first, so decoded holds userinfo, host, path and query in that
		// order.
		if (authorityStart >= 0 && !parseAuthority(authorityStart, authorityEnd)) return fail();

		if (!asterisk) {
			pathStart = i;
			// Rejects spaces, controls, non-ASCII and '#', so a fragment never gets into the path.
			while (i < uriEnd && raw[i] != '?') {
				if (!isVisible(raw[i])) return fail();
				i++;
			}
			pathEnd = i;
			// 路径部件不得为空，且必须以'/'开头
			if (pathEnd == pathStart || raw[pathStart] != '/') return fail();
			if (i < uriEnd) {
				// "/a?" yields an empty query with queryStart == queryEnd.
				queryStart = ++i;
				while (i < uriEnd) {
					if (!isVisible(raw[i])) return fail();
					i++;
				}
				queryEnd = i;
			}
		}

		// Limits apply to raw bytes before decoding; "%41" counts as 3.
		if (pathEnd - pathStart > pathMaxLength) return fail();
		if (queryEnd - queryStart > queryMaxLength) return fail();

		pathDecodedStart = decodedLength;
		if (!decode(pathStart, pathEnd)) return fail();
		pathDecodedEnd = decodedLength;

		queryDecodedStart = decodedLength;
		// Without a '?' the query range stays 0..0 and nothing is appended.
		if (!decode(queryStart, queryEnd)) return fail();
		queryDecodedEnd = decodedLength;
		return true;
	}

	/** authority = [ userinfo "@" ] host [ ":" port ] */
	private boolean parseAuthority(int start, int end)
	{
		// userinfo ends at the first '@'. It may be empty ("@h"). A second '@' fails the host
		// character check.
		int i = start;
		while (i < end && raw[i] != '@') i++;
		if (i < end) {
			userinfoStart = start;
			userinfoEnd = i;
			for (int k = start; k < i; k++) {
				// '%' is allowed here; decode() checks that it is well formed.
				if (!(isUnreserved(raw[k]) || isSubDelim(raw[k]) || raw[k] == ':' || raw[k] == '%')) return false;
			}
			userinfoDecodedStart = decodedLength;
			if (!decode(userinfoStart, userinfoEnd)) return false;
			userinfoDecodedEnd = decodedLength;
			start = i + 1;
		}

		int hostLimit;
		// IP-literal: the brackets are not part of the host range. After ']' only ":" port may
		// follow. Only IPv6 is accepted inside.
		if (start < end && raw[start] == '[') {//IP-literal
			int k = start + 1;
			while (k < end && raw[k] != ']') k++;
			if (k >= end) return false;
			if (!isIPv6(start + 1, k)) return false;
			hostStart = start + 1;
			hostEnd = k;
			hostType = HOST_IPV6;
			hostLimit = k + 1;
			if (hostLimit < end && raw[hostLimit] != ':') return false;
		}
		else {
			int k = start;
			while (k < end && raw[k] != ':') k++;
			hostStart = start;
			hostEnd = k;
			hostLimit = k;
			// An empty host ("" or ":80") is rejected.
			if (hostEnd == hostStart) return false;
			if (isIPv4(hostStart, hostEnd)) {
				hostType = HOST_IPV4;
			}
			else {
				for (int m = hostStart; m < hostEnd; m++) {
					if (!(isUnreserved(raw[m]) || isSubDelim(raw[m]) || raw[m] == '%')) return false;
				}
				hostType = HOST_REGNAME;
			}
		}
		hostDecodedStart = decodedLength;
		// Only a reg-name is percent-decoded; IP hosts are copied unchanged.
		if (hostType == HOST_REGNAME) {
			if (!decode(hostStart, hostEnd)) return false;
		}
		else {
			System.arraycopy(raw, hostStart, decoded, decodedLength, hostEnd - hostStart);
			decodedLength += hostEnd - hostStart;
		}
		hostDecodedEnd = decodedLength;

		// Digits only. The limit is checked after each digit, so int never overflows. ":8080"
		// gives 8080, ":0080" gives 80, ":65536" fails. An empty port leaves port at -1.
		if (hostLimit < end) {//":" port，端口可以为空
			int p = 0;
			for (int k = hostLimit + 1; k < end; k++) {
				if (raw[k] < '0' || '9' < raw[k]) return false;
				p = p * 10 + (raw[k] - '0');
				if (p > 65535) return false;
			}
			if (hostLimit + 1 < end) port = p;
		}
		return true;
	}

	/** scheme = ALPHA *( ALPHA / DIGIT / "+" / "-" / "." ) */
	private boolean isScheme(int start, int end)
	{
		// The caller guarantees start < end.
		if (!isAlpha(raw[start])) return false;
		for (int i = start + 1; i < end; i++) {
			byte b = raw[i];
			if (!(isAlpha(b) || isDigit(b) || b == '+' || b == '-' || b == '.')) return false;
		}
		return true;
	}

	/** 四个dec-octet（0至255，无前导0）由'.'隔开 */
	private boolean isIPv4(int start, int end)
	{
		int octets = 0;
		int i = start;
		while (true) {
			int s = i, v = 0;
			// Reads at most 3 digits, so "1234" stops and fails on the '.' check. v stays at or
			// below 999 before the 255 check.
			while (i < end && isDigit(raw[i]) && i - s < 3) {
				v = v * 10 + (raw[i] - '0');
				i++;
			}
			// Rejects empty octets, values above 255 and leading zeros ("01"); a lone "0" is
			// allowed.
			if (i == s || v > 255 || (i - s > 1 && raw[s] == '0')) return false;
			octets++;
			if (i == end) break;
			if (raw[i] != '.' || octets == 4) return false;
			i++;
		}
		return octets == 4;
	}

	/** RFC 3986的IPv6address：8组h16，可以有一个"::"，最后两组可以是IPv4地址 */
	private boolean isIPv6(int start, int end)
	{
		// The shortest valid address is "::", which returns true at once.
		if (end - start < 2) return false;
		int groups = 0;
		boolean doubleColon = false;
		int i = start;
		if (raw[i] == ':') {
			if (raw[i + 1] != ':') return false;
			doubleColon = true;
			i += 2;
			if (i == end) return true;
		}
		while (true) {
			int s = i;
			while (i < end && isHex(raw[i])) i++;
			if (i < end && raw[i] == '.') {//ls32的IPv4形式只能在末尾
				if (!isIPv4(s, end)) return false;
				groups += 2;
				break;
			}
			// Each group has 1 to 4 hex digits.
			if (i == s || i - s > 4) return false;
			groups++;
			if (i == end) break;
			if (raw[i] != ':') return false;
			i++;
			if (i < end && raw[i] == ':') {
				if (doubleColon) return false;
				doubleColon = true;
				i++;
				if (i == end) break;
			}
			else if (i == end) {
				return false;
			}
		}
		// "::" stands for at least one zero group, so at most 7 explicit groups may remain.
		return doubleColon ? groups <= 7 : groups == 8;
	}

	/** 把raw的[start, end)解码pct-encoded后追加到decoded；无效的pct-encoded返回false */
	private boolean decode(int start, int end)
	{
		for (int i = start; i < end; i++) {
			byte b = raw[i];
			if (b == '%') {
				// Both hex digits must lie inside the range; "%4" at the end fails. "%2F" becomes
				// the byte '/'. Any byte value, including 0, can result.
				if (i + 2 >= end || !isHex(raw[i + 1]) || !isHex(raw[i + 2])) return false;
				b = (byte)(hexValue(raw[i + 1]) << 4 | hexValue(raw[i + 2]));
				i += 2;
			}
			decoded[decodedLength++] = b;
		}
		return true;
	}

	private static boolean isAlpha(byte b)
	{
		return ('a' <= b && b <= 'z') || ('A' <= b && b <= 'Z');
	}

	private static boolean isDigit(byte b)
	{
		return '0' <= b && b <= '9';
	}

	private static boolean isHex(byte b)
	{
		return isDigit(b) || ('a' <= b && b <= 'f') || ('A' <= b && b <= 'F');
	}

	private static int hexValue(byte b)
	{
		// Assumes isHex already passed.
		if (b <= '9') return b - '0';
		if (b <= 'F') return b - 'A' + 10;
		return b - 'a' + 10;
	}

	private static boolean isUnreserved(byte b)
	{
		return isAlpha(b) || isDigit(b) || b == '-' || b == '.' || b == '_' || b == '~';
	}

	private static boolean isSubDelim(byte b)
	{
		return b == '!' || b == '$' || b == '&' || b == '\'' || b == '(' || b == ')'
			|| b == '*' || b == '+' || b == ',' || b == ';' || b == '=';
	}

	/** 路径与查询部件允许的字节：除'#'之外的可见ASCII字符 */
	private static boolean isVisible(byte b)
	{
		// Bytes of 0x80 and above are negative as Java bytes and fail the first test, so non-ASCII
		// is rejected.
		return 0x21 <= b && b <= 0x7e && b != '#';
	}

	private static byte[] copyOf(byte[] src, int start, int end)
	{
		// An empty range gives a zero-length array, never null.
		byte[] bs = new byte[end - start];
		System.arraycopy(src, start, bs, 0, bs.length);
		return bs;
	}

	/** 拷贝到buffer的offset处，返回拷贝之后的下一个索引；缓存区太小返回-1 */
	private static int copyTo(byte[] src, int start, int end, byte[] buffer, int offset)
	{
		if (buffer == null) throw new NullPointerException("buffer == null");
		int len = end - start;
		// Copies nothing and returns -1 on overflow. Example: 5 bytes at offset 10 into a 12-byte
		// buffer gives -1.
		if (offset < 0 || offset + len > buffer.length) return -1;
		System.arraycopy(src, start, buffer, offset, len);
		return offset + len;
	}

	@Override
	public int getSchemeLength()
	{
		return schemeEnd - schemeStart;
	}

	@Override
	public byte[] getScheme()
	{
		return copyOf(raw, schemeStart, schemeEnd);
	}

	@Override
	public int getScheme(byte[] buffer)
	{
		return copyTo(raw, schemeStart, schemeEnd, buffer, 0);
	}

	@Override
	public int getUserinfoLength(boolean forConServer)
	{
		// forConServer true reads the bytes as received; false reads the percent-decoded copy.
		// Lengths can differ: "%41" is 3 versus 1.
		return forConServer ? userinfoEnd - userinfoStart : userinfoDecodedEnd - userinfoDecodedStart;
	}

	@Override
	public byte[] getUserinfo(boolean forConServer)
	{
		return forConServer ? copyOf(raw, userinfoStart, userinfoEnd) : copyOf(decoded, userinfoDecodedStart, userinfoDecodedEnd);
	}

	@Override
	public int getUserinfo(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return forConServer ? copyTo(raw, userinfoStart, userinfoEnd, buffer, bufferOffset)
			: copyTo(decoded, userinfoDecodedStart, userinfoDecodedEnd, buffer, bufferOffset);
	}

	@Override
	public boolean isIPv4Address()
	{
		return hostType == HOST_IPV4;
	}

	@Override
	public boolean isIPv6Address()
	{
		return hostType == HOST_IPV6;
	}

	@Override
	public boolean isRegname()
	{
		return hostType == HOST_REGNAME;
	}

	@Override
	public int getHostLength(boolean forConServer)
	{
		return forConServer ? hostEnd - hostStart : hostDecodedEnd - hostDecodedStart;
	}

	@Override
	public byte[] getHost(boolean forConServer)
	{
		// An IPv6 host is returned without its brackets.
		return forConServer ? copyOf(raw, hostStart, hostEnd) : copyOf(decoded, hostDecodedStart, hostDecodedEnd);
	}

	@Override
	public int getHost(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return forConServer ? copyTo(raw, hostStart, hostEnd, buffer, bufferOffset)
			: copyTo(decoded, hostDecodedStart, hostDecodedEnd, buffer, bufferOffset);
	}

	@Override
	public int getPort()
	{
		// -1 when there is no port or the port is empty.
		return port;
	}

	@Override
	public int getPathLength(boolean forConServer)
	{
		return forConServer ? pathEnd - pathStart : pathDecodedEnd - pathDecodedStart;
	}

	@Override
	public int getPath(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return forConServer ? copyTo(raw, pathStart, pathEnd, buffer, bufferOffset)
			: copyTo(decoded, pathDecodedStart, pathDecodedEnd, buffer, bufferOffset);
	}

	@Override
	public byte[] getPath(boolean forConServer)
	{
		return forConServer ? copyOf(raw, pathStart, pathEnd) : copyOf(decoded, pathDecodedStart, pathDecodedEnd);
	}

	@Override
	public int getQueryLength(boolean forConServer)
	{
		return forConServer ? queryEnd - queryStart : queryDecodedEnd - queryDecodedStart;
	}

	@Override
	public int getQuery(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return forConServer ? copyTo(raw, queryStart, queryEnd, buffer, bufferOffset)
			: copyTo(decoded, queryDecodedStart, queryDecodedEnd, buffer, bufferOffset);
	}

	@Override
	public byte[] getQuery(boolean forConServer)
	{
		return forConServer ? copyOf(raw, queryStart, queryEnd) : copyOf(decoded, queryDecodedStart, queryDecodedEnd);
	}

	@Override
	public void parseQuery(UFormDataListener formDataListener, char[] tmpBuffer) throws Exception
	{
		if (formDataListener == null) throw new NullPointerException("formDataListener == null");
		// 不存在查询部件时没有可通知的名称/值
		if (queryEnd <= queryStart) return;
		// Passes the raw, still percent-encoded query bytes, not the decoded copy. A non-zero
		// result becomes an exception with the parser's message.
		if (0 != formDataParser.parse(raw, queryStart, queryEnd, formDataListener, tmpBuffer)) {
			throw new Exception("尝试分析查询部件时出错：" + formDataParser.getParsingResultString());
		}
	}

	@Override
	public int getURILength()
	{
		// Covers only the :path value, not the scheme or authority headers copied before it.
		return uriEnd - uriStart;
	}

	@Override
	public byte[] getURI()
	{
		return copyOf(raw, uriStart, uriEnd);
	}

	@Override
	public int getURI(byte[] buffer)
	{
		return copyTo(raw, uriStart, uriEnd, buffer, 0);
	}

	@Override
	public String toString()
	{
		// ISO-8859-1 maps each byte to one char, so any raw byte converts.
		return new String(raw, uriStart, uriEnd - uriStart, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
