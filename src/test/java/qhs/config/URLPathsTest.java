package qhs.config;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.connection.ResponseMessage;
import qhs.TestSupport;
import qhs.sys.HeaderAnalyzer;
import qhs.sys.ResponseHeaderCreater;

public class URLPathsTest {

  private static String error(String body) {
    return TestSupport.error(() -> new URLPaths().appendData(TestSupport.config(body)));
  }

  @Test
  public void longestConfiguredPathWins() throws Throwable {
    // A HeaderAnalyzer is installed before any URLPath is parsed. Header elements are checked
    // against HTTP/2 rules, as the Connection error shows.
    ResponseHeaderCreater.setHeaderAnalyzer(new HeaderAnalyzer());
    URLPaths p = new URLPaths();
    p.appendData(TestSupport.config("<URLPath Path='/' DefaultPage='index.html'/>"
        + "<URLPath Path='/docs' DefaultPage='main.htm'><Header Name='Cache-Control' Value=' no-cache '/></URLPath>"
        + "<URLPath Path='/off/' DefaultPage='x.html' Enabled='false'/>"));
    ResponseMessage m = new ResponseMessage();
    // openEntry puts the matched DefaultPage into m's header bytes and that entry's headers into
    // m, or null when it has none.
    assertTrue(p.openEntry("/", m));
    assertEquals("index.html", new String(m.getHeaderBytes(), StandardCharsets.US_ASCII));
    assertNull(m.getHeaders());
    // The longest configured path that prefixes the request wins: /docs over /.
    assertTrue(p.openEntry("/docs/api/", m));
    assertEquals("main.htm", new String(m.getHeaderBytes(), StandardCharsets.US_ASCII));
    assertEquals(1, m.getHeaders().length);
    // Header names are lower-cased and values trimmed.
    assertEquals("cache-control", m.getHeaders()[0].getName());
    assertEquals("no-cache", m.getHeaders()[0].getValue());
    // Matching goes by whole path segment, so /docsx/ falls back to /.
    assertTrue(p.openEntry("/docsx/", m));
    assertEquals("index.html", new String(m.getHeaderBytes(), StandardCharsets.US_ASCII));
    // The disabled /off/ entry is ignored.
    assertTrue(p.openEntry("/off/", m));
    assertEquals("index.html", new String(m.getHeaderBytes(), StandardCharsets.US_ASCII));
    // 没有任何配置项时不匹配，codec不变。
    assertFalse(new URLPaths().openEntry("/docs/", m));
    assertEquals("index.html", new String(m.getHeaderBytes(), StandardCharsets.US_ASCII));
  }

  @Test
  public void badEntries() throws Throwable {
    ResponseHeaderCreater.setHeaderAnalyzer(new HeaderAnalyzer());
    assertEquals("URLPath元素没有Path属性。", error("<URLPath DefaultPage='a.html'/>"));
    assertEquals("URLPath元素的Path属性无效：“docs/”路径不是以'/'开头。", error("<URLPath Path='docs/'/>"));
    assertEquals("URLPath元素的Path属性无效：“/a/../b”路径包含“..”段。", error("<URLPath Path='/a/../b'/>"));
    // '/a' and '/a/' count as the same path.
    assertEquals("URLPath元素的Path属性说明的“/a/”路径重复。", error("<URLPath Path='/a'/><URLPath Path='/a/'/>"));
    assertEquals("URLPath元素的DefaultPage属性说明的“index”缺省页面文件名无效：未包含至少一个'.'字符。",
        error("<URLPath Path='/' DefaultPage='index'/>"));
    assertEquals("Header元素说明的“Connection”头域无效：http/2禁止的头域：connection",
        error("<URLPath Path='/'><Header Name='Connection' Value='close'/></URLPath>"));
  }
}
