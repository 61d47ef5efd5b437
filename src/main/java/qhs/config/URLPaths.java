package qhs.config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.connection.ResponseMessage;
import qhs.codec.HeaderCodec;
import qhs.codec.ResourceStore;
import qhs.interfaces.ResponseHeader;
import qhs.sys.ResponseHeaderCreater;
import qhs.utils.Node;

/**
 * URL路径配置类（URLPaths.xml）：每个路径的缺省页面文件名和答复头域。
 *
 * 路径按'/'分段存放在qhs.utils.Node树中。查找时使用与请求路径匹配的最长的已配置路径，
 * 所以目录的配置也适用于它下面的文件和子目录。
 */
public class URLPaths implements ResourceStore {


  /**
   * XML名字类。
   */
  public static class XMLNames {
    public static final String CONFIG = "Config"; // 根元素名称。
    public static final String URL_PATH = "URLPath"; // URLPath元素。
    public static final String PATH = "Path"; // Path属性。
    public static final String DEFAULT_PAGE = "DefaultPage"; // DefaultPage属性。
    public static final String HEADER = "Header"; // Header元素。
    public static final String NAME = "Name"; // Name属性。
    public static final String VALUE = "Value"; // Value属性。
    public static final String ENABLED = "Enabled"; // Enabled属性。
  }


  //
  // 路径的配置项，存放在节点的用户对象中。
  //
  private static class Entry {
    final String defaultPage;       // 缺省页面文件名，可为null。
    final ResponseHeader[] headers; // 答复头域，可为null。
    Entry(String defaultPage, ResponseHeader[] headers) {
      this.defaultPage = defaultPage;
      this.headers = headers;
    }
  }


  /**
   * The same string names the root node and serves as the separator when normalised keys are
   * built.
   */
  private static final String rootPath = "/";


  // 根节点，代表“/”路径。
  private final Node root = new Node(rootPath.getBytes(StandardCharsets.US_ASCII));


  /**
   * 构造方法，没有任何路径的配置。
   */
  public URLPaths() {
  }


  //
  // 把路径分为各段，忽略空段。
  //
  // 路径必须以'/'开头，不能包含“.”段和“..”段。
  //
  private static String[] split(String path) throws Exception {
    if(path == null || !path.startsWith(rootPath)) {
      throw new Exception("“" + path + "”路径不是以'/'开头。");
    }
    ArrayList<String> l = new ArrayList<String>();
    // Empty segments from leading, repeated or trailing '/' are dropped, so "//a///b/" gives
    // {"a","b"} and "/" gives none.
    for(String s : path.split("/")) {
      if(s.length() == 0) {
        continue;
      }
      // "." and ".." are rejected rather than resolved, so a configured path cannot climb above
      // another.
      if(s.equals(".") || s.equals("..")) {
        throw new Exception("“" + path + "”路径包含“" + s + "”段。");
      }
      l.add(s);
    }
    return l.toArray(new String[l.size()]);
  }


  //
  // 取得路径的节点，不存在时创建。
  //
  private Node getOrCreateNode(String path) throws Exception {
    Node n = root;
    for(String s : split(path)) {
      // Segment names are stored as UTF-8 bytes. openEntry must encode request segments the same
      // way, or lookups miss.
      byte[] name = s.getBytes(StandardCharsets.UTF_8);
      Node c = n.getChild(name);
      n = c != null ? c : n.append(name);
    }
    return n;
  }


  //
  // 设置路径的配置项。
  //
  private synchronized void put(String path, String defaultPage, ResponseHeader[] headers) throws Exception {
    // Any entry already on this node is replaced, so a later appendData for the same path
    // overrides the earlier one.
    getOrCreateNode(path).setUserObject(new Entry(defaultPage, headers));
  }


  //
  // 创建Header元素说明的头域。
  //
  private static ResponseHeader[] extractHeaders(Element e) throws Exception {
    // Header elements nested at any depth below this URLPath are collected.
    NodeList nl = e.getElementsByTagName(XMLNames.HEADER);
    ArrayList<ResponseHeader> l = new ArrayList<ResponseHeader>();
    for(int i = 0; i < nl.getLength(); ++i) {
      Element he = (Element)nl.item(i);
      if(!ConfigTool.isEnabled(he)) {
        continue;
      }
      Attr nameAttr = he.getAttributeNode(XMLNames.NAME);
      // The name must be non-blank, but the Value attribute only has to exist; an empty value is
      // passed on.
      if(nameAttr == null || nameAttr.getValue().trim().length() == 0) {
        throw new Exception(XMLNames.HEADER + "元素未说明" + XMLNames.NAME + "属性。");
      }
      Attr valueAttr = he.getAttributeNode(XMLNames.VALUE);
      if(valueAttr == null) {
        throw new Exception(XMLNames.HEADER + "元素没有" + XMLNames.VALUE + "属性。");
      }
      String name = nameAttr.getValue().trim();
      try {
        l.add(ResponseHeaderCreater.create(name, valueAttr.getValue().trim()));
      } catch(Throwable t) {
        throw new Exception(XMLNames.HEADER + "元素说明的“" + name + "”头域无效：" + t.getMessage());
      }
    }
    // null rather than an empty array when no Header is enabled, matching Entry.headers.
    return l.size() == 0 ? null : l.toArray(new ResponseHeader[l.size()]);
  }


  /**
   * 追加XML格式的配置数据。
   *
   * 同一数据中的路径不能重复。配置数据无效时抛出异常，此时已有的配置不变。
   */
  @Override
  public void appendData(byte[] data) throws Exception {
    // Entries are only collected here. Nothing is put until the whole document has validated, so
    // an invalid document changes nothing.
    ArrayList<Object[]> entries = new ArrayList<Object[]>();
    Document d = ConfigTool.parseConfigDocument(data);
    try {
      NodeList nl = d.getDocumentElement().getElementsByTagName(XMLNames.URL_PATH);
      ArrayList<String> paths = new ArrayList<String>();
      for(int i = 0; i < nl.getLength(); ++i) {
        Element e = (Element)nl.item(i);
        if(!ConfigTool.isEnabled(e)) {
          continue;
        }
      // Path属性。
        Attr pathAttr = e.getAttributeNode(XMLNames.PATH);
        if(pathAttr == null) {
          throw new Exception(XMLNames.URL_PATH + "元素没有" + XMLNames.PATH + "属性。");
        }
        String path = pathAttr.getValue().trim();
        String[] segments;
        try {
          segments = split(path);
        } catch(Exception ex) {
          throw new Exception(XMLNames.URL_PATH + "元素的" + XMLNames.PATH + "属性无效：" + ex.getMessage());
        }
        // Normalised key, for example "/a//b/" becomes "/a/b", so spellings of one path count as
        // duplicates. No segments gives "/".
        String key = rootPath + String.join(rootPath, segments);
        // Duplicates are only checked within this data. Across calls the later put wins.
        if(paths.contains(key)) {
          throw new Exception(XMLNames.URL_PATH + "元素的" + XMLNames.PATH + "属性说明的“" + path + "”路径重复。");
        }
        paths.add(key);
      // DefaultPage属性。
        String defaultPage = null;
        Attr defaultPageAttr = e.getAttributeNode(XMLNames.DEFAULT_PAGE);
        if(defaultPageAttr != null) {
          defaultPage = defaultPageAttr.getValue().trim();
          try {
            ConfigTool.checkDefaultPage(defaultPage);
          } catch(Exception ex) {
            throw new Exception(XMLNames.URL_PATH + "元素的" + XMLNames.DEFAULT_PAGE + "属性说明的“" + defaultPage + "”缺省页面文件名无效：" + ex.getMessage() + "。");
          }
        }
      // Header元素。
        entries.add(new Object[] {key, defaultPage, extractHeaders(e)});
      }
    } finally {
      ConfigTool.freeChildren(d);
    }
    // This is applied after the document is freed; every value needed is already in entries.
    for(Object[] x : entries) {
      put((String)x[0], (String)x[1], (ResponseHeader[])x[2]);
    }
  }


  /**
   * 查找路径的配置项。
   *
   * 找到时把缺省页面文件名设置为codec（app.connection.ResponseMessage）的body，把头域设置为它的头域，
   * 返回true；找不到时返回false，codec不变。
   */
  @Override
  public boolean openEntry(String path, HeaderCodec codec) throws Exception {
    // Starts from the root's entry, so a "/" configuration applies when nothing deeper matches.
    // With "/a" and "/a/b/c" configured, "/a/b/x" uses "/a".
    Entry found = (Entry)root.getUserObject();
    Node n = root;
    for(String s : split(path)) {
      n = n.getChild(s.getBytes(StandardCharsets.UTF_8));
      // Stops at the first segment with no node; deeper segments cannot match.
      if(n == null) {
        break;
      }
      Entry e = (Entry)n.getUserObject();
      if(e != null) {
        found = e;
      }
    }
    if(found == null) {
      return false;
    }
    // The codec must be a ResponseMessage, or the cast throws ClassCastException.
    ResponseMessage rm = (ResponseMessage)codec;
    // Either value may be null when the configuration omitted it.
    rm.setBody(found.defaultPage);
    rm.setHeaders2(found.headers);
    return true;
  }


  /**
   * This store is read-only: every mutating or streaming operation throws.
   */
  @Override
  public void writeText(String path, String text) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public void writeHeaders(String path, ResponseHeader[] headers) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public void deleteEntry(String path) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public String getRootPath() {
    return rootPath;
  }


  @Override
  public void closeStore() {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public void writeChunks(String path, byte[][] chunks) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public void setReadOnly(String path, boolean value) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public void setHidden(String path, boolean value) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


  @Override
  public void writeBytes(byte[] bytes, int index, HeaderCodec codec) throws Exception {
    throw new UnsupportedOperationException("不支持。");
  }


}
