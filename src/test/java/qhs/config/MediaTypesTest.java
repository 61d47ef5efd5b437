package qhs.config;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qhs.TestSupport;

public class MediaTypesTest {

  private static String lookup(MediaTypes mt, String path) {
    // The "xx" prefix and offset 2 check that copyMediaType reads from the given offset and not
    // from index 0.
    byte[] p = ("xx" + path).getBytes(StandardCharsets.UTF_8);
    byte[] buffer = new byte[200];
    int n = mt.copyMediaType(p, 2, p.length - 2, buffer, 0);
    // A result of 0 or less means no media type was copied.
    return n <= 0 ? null : new String(buffer, 0, n, StandardCharsets.US_ASCII);
  }

  private static String error(String body) {
    return TestSupport.error(() -> new MediaTypes(TestSupport.config(body)));
  }

  @Test
  public void defaultsByExtension() {
    MediaTypes mt = new MediaTypes();
    assertEquals("text/html; charset=utf-8", lookup(mt, "/a/index.html"));
    assertEquals("image/png", lookup(mt, "/img/Logo.PNG"));
    assertEquals("text/css; charset=utf-8", lookup(mt, "/x.y/style.css"));
    // Only the extension of the last path segment counts, so ".css" in a directory name does not
    // match.
    assertNull(lookup(mt, "/x.css/readme"));
    // A trailing '.' gives an empty extension, which matches nothing.
    assertNull(lookup(mt, "/a/file."));
    assertNull(lookup(mt, "/a/file.unknown"));
  }

  @Test
  public void xmlReplacesDefaults() throws Exception {
    // Configured MediaType elements replace the built-in table entirely, so html no longer
    // resolves. Extension values are trimmed and compared without regard to case.
    MediaTypes mt = new MediaTypes(TestSupport.config("<MediaType Extension=' TXT ' Type='text/plain'/>"
        + "<MediaType Extension='png' Type='image/png' Enabled='false'/>"));
    assertEquals("text/plain", lookup(mt, "/a.txt"));
    assertNull(lookup(mt, "/a.png"));
    assertNull(lookup(mt, "/a.html"));
    // 缓存区不足时不复制。
    byte[] p = "/a.txt".getBytes(StandardCharsets.US_ASCII);
    // "text/plain" is 10 bytes and does not fit a 5-byte buffer, so 0 is returned.
    assertEquals(0, mt.copyMediaType(p, 0, p.length, new byte[5], 0));
  }

  @Test
  public void badEntries() {
    assertEquals("MediaType元素没有Type属性。", error("<MediaType Extension='a'/>"));
    assertEquals("MediaType元素的Type属性说明的“html”媒体类型无效。", error("<MediaType Extension='a' Type='html'/>"));
    assertEquals("MediaType元素的Extension属性说明的“a.b”扩展名无效。", error("<MediaType Extension='a.b' Type='a/b'/>"));
    // Extensions are compared case-insensitively, so 'A' is a duplicate of 'a'.
    assertEquals("MediaType元素的Extension属性说明的“a”扩展名重复。", error("<MediaType Extension='a' Type='a/b'/><MediaType Extension='A' Type='a/c'/>"));
  }
}
