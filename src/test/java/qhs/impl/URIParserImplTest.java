package qhs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.connection.ReflectiveUriParserFactory;
import qhs.codec.UriResolver;
import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.URIParser;

/**
 * URI分析器：经ReflectiveUriParserFactory按类名创建（与启动器登记的方式相同）。
 */
public class URIParserImplTest {

	/**
	 * create returns null unless both limits are present and numeric.
	 */
	private static URIParser create(String cfg) {
		UriResolver resolver = new ReflectiveUriParserFactory();
		resolver.registerHandler(URIParserImplTest.class.getClassLoader(), "qhs.impl.URIParserImpl");
		return resolver.createParser(cfg);
	}

	private static URIParser create() {
		// Path limit 16 bytes, query limit 8 bytes; componentLimits depends on these numbers.
		URIParser p = create("PathComponentMaxLength=16, QueryComponentMaxLength=8");
		assertTrue(p != null);
		return p;
	}

	private static byte[] b(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	private static String s(byte[] bs) {
		return new String(bs, StandardCharsets.UTF_8);
	}

	private static void assertSplit(URIParser p) {
		assertEquals("https", s(p.getScheme()));
		assertEquals("user", s(p.getUserinfo(true)));
		assertEquals("host", s(p.getHost(false)));
		assertTrue(p.isRegname());
		assertFalse(p.isIPv4Address() || p.isIPv6Address());
		assertEquals(8443, p.getPort());
		assertEquals("/a/b", s(p.getPath(false)));
		assertEquals("x=1", s(p.getQuery(true)));
	}

	@Test
	public void splitsPseudoHeadersAndAbsoluteForm() {
		URIParser p = create();
		assertTrue(p.parse(b("https"), b("user@host:8443"), b("/a/b?x=1")));
		assertSplit(p);
		// getURI returns only the request target, without scheme or authority.
		assertEquals("/a/b?x=1", s(p.getURI()));

		// In absolute-form, scheme and authority come from the target itself, with the same split
		// as above.
		assertTrue(p.parse(null, null, b("https://user@host:8443/a/b?x=1")));
		assertSplit(p);
	}

	@Test
	public void hostKinds() {
		URIParser p = create();
		assertTrue(p.parse(b("https"), b("[2001:db8::7]:443"), b("/")));
		assertTrue(p.isIPv6Address());
		assertEquals("2001:db8::7", s(p.getHost(true)));
		assertEquals(443, p.getPort());
		// A missing query has length 0; a missing port gives -1.
		assertEquals(0, p.getQueryLength(true));

		assertTrue(p.parse(b("http"), b("[::ffff:192.0.2.1]"), b("/")));
		assertTrue(p.isIPv6Address());
		assertEquals(-1, p.getPort());

		assertTrue(p.parse(b("http"), b("192.168.0.1:80"), b("/")));
		assertTrue(p.isIPv4Address());

		// 前导0不是dec-octet，按reg-name处理
		assertTrue(p.parse(b("http"), b("192.168.0.01"), b("/")));
		assertTrue(p.isRegname());

		assertFalse(p.parse(b("http"), b("[1:2:3:4:5:6:7:8:9]"), b("/")));
		assertFalse(p.parse(b("http"), b("[2001:db8::1::2]"), b("/")));
		assertFalse(p.parse(b("http"), b("[2001:db8::1"), b("/")));
		// 70000 is above the largest port number, 65535.
		assertFalse(p.parse(b("http"), b("host:70000"), b("/")));
		assertFalse(p.parse(b("http"), b("ho st"), b("/")));
		// 失败后不保留上一次的部件
		assertEquals(0, p.getHostLength(true));
		assertEquals(0, p.getPathLength(true));
	}

	@Test
	public void decodedAndRawComponents() {
		URIParser p = create();
		assertTrue(p.parse(b("https"), b("h"), b("/%E4%B8%AD%20x?q=%41")));
		assertEquals("/中 x", s(p.getPath(false)));
		assertEquals("/%E4%B8%AD%20x", s(p.getPath(true)));
		assertEquals("q=A", s(p.getQuery(false)));

		byte[] buf = new byte[8];
		// 返回拷贝之后的下一个索引；缓存区太小返回负数
		assertEquals(2 + 6, p.getPath(false, buf, 2));
		assertTrue(p.getPath(false, buf, 3) < 0);

		assertFalse(p.parse(b("https"), b("h"), b("/a%4")));
		assertFalse(p.parse(b("https"), b("h"), b("/a%zz")));
		assertFalse(p.parse(b("https"), b("h"), b("a/b")));
		assertFalse(p.parse(b("https"), b("h"), b("/a b")));
		assertFalse(p.parse(b("ht tp"), b("h"), b("/")));
	}

	@Test
	public void componentLimits() {
		URIParser p = create();
		// The path is exactly 16 bytes and the query exactly 8; one more byte in either one fails.
		assertTrue(p.parse(b("https"), b("h"), b("/0123456789abcde?12345678")));
		assertFalse(p.parse(b("https"), b("h"), b("/0123456789abcdef")));
		assertFalse(p.parse(b("https"), b("h"), b("/?123456789")));

		assertNull(create("PathComponentMaxLength=16"));
		assertNull(create("PathComponentMaxLength=x, QueryComponentMaxLength=8"));
	}

	@Test
	public void parseQueryThroughRequestURI() throws Exception {
		URIParser p = create();
		RequestURI uri = new RequestURIImpl(p);
		// "a" without '=' reports only a name; "b=%41" reports the name, then the decoded value
		// "A".
		assertTrue(p.parse(b("https"), b("h"), b("/f?a&b=%41")));
		final List<String> got = new ArrayList<String>();
		uri.parseQuery(new UFormDataListener() {
			@Override
			public boolean gotName(char[] buffer, int length) {
				got.add(new String(buffer, 0, length));
				return true;
			}

			@Override
			public boolean gotValue(char[] buffer, int length) {
				got.add(new String(buffer, 0, length));
				return true;
			}
		}, new char[16]);
		assertEquals("[a, b, A]", got.toString());

		// 无效的pct-encoded使parse失败；不存在name部件则parseQuery抛出异常
		assertFalse(p.parse(b("https"), b("h"), b("/f?a=%G1")));
		assertTrue(p.parse(b("https"), b("h"), b("/f?=1")));
		try {
			uri.parseQuery(new UFormDataListener() {
				@Override
				public boolean gotName(char[] buffer, int length) {
					return true;
				}

				@Override
				public boolean gotValue(char[] buffer, int length) {
					return true;
				}
			}, new char[16]);
			throw new AssertionError("expected an exception");
		} catch (Exception expected) {
		}
	}
}
