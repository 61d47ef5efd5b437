/*
 * Static helpers shared by the XML config readers. They parse and validate attribute text such as
 * booleans, non-negative decimal integers, jar file names and default page names. They also parse
 * a byte array into a DOM whose root must be Config, read an element's Enabled attribute, and
 * resolve relative paths against a root directory. freeChildren strips a parsed DOM once a reader
 * has finished with it.
 */
package qhs.config;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 配置工具类。
 */
public class ConfigTool {


  //
  // 根据字符串值获取布尔值。
  //
  // 输入字符串不正确时抛出异常。
  //
  public static boolean getBooleanValue(String s) throws Exception {
    // Only true or false in any letter case pass; anything else, such as "yes" or " true" with a
    // leading space, raises exception "2".
    if(s.length() == 0) {
      throw new Exception("1");
    }
    if(s.equalsIgnoreCase("true")) {
      return true;
    } else if(s.equalsIgnoreCase("false")) {
      return false;
    } else {
      throw new Exception("2");
    }
  }


  //
  // 释放某节点的所有子节点。
  //
  public static void freeChildren(Node node) {
    if(node == null) {
      return;
    }
    Node sn;
  // 遍历子节点。
    for(Node sc = node.getFirstChild(); sc != null; sc = sn) {
      // The next sibling is read before sc is removed, because a removed node no longer links to
      // its old siblings.
      sn = sc.getNextSibling(); // 下一个同胞节点。
      // Each child's attributes are removed first, then its own subtree is freed by recursion, and
      // only then is the child detached from node.
      if(sc instanceof Element) { // 当前为一般节点。
        NamedNodeMap nnm = ((Element)sc).getAttributes();
        if(nnm != null) { // 一般节点的属性映射。
          // Always removes item 0 because the map is live: each removal shifts the rest down, and
          // the loop ends when the length reaches 0.
          while(nnm.getLength() > 0) {
            nnm.removeNamedItem(((Attr)nnm.item(0)).getName()); // 删除属性。 
          }
        }
      }
    // 释放当前子节点的子节点。
      freeChildren(sc);
    // 删除当前子节点。
      node.removeChild(sc);
    }
  }


  //
  // 检查jar文件名。
  //
  // 参数表示文件名。
  //
  // 文件名若不正确，抛出异常。
  //
  // 只检查扩展名，不去判断文件名是否有效。
  //
  public static void checkJarFileName(String s) throws Exception {
    // Lower-casing makes the check case-insensitive, so "App.JAR" passes, while ".jar" alone fails
    // the length test because no name comes before the extension.
    s = s.toLowerCase();
    String extension = ".jar";
    if(s.length() <= extension.length()) {
      throw new Exception("1");
    }
    // The last ".jar" must start exactly at length minus 4, so "a.jar.bak" fails: its last ".jar"
    // starts at 1, not 5.
    if(s.lastIndexOf(extension) != s.length() - extension.length()) {
      throw new Exception("2");
    }
  }


  //
  // getIntValue()允许的最大值。
  //
  public static final int intMaxValue = 1073741824;


  //
  // 太大异常。
  //
  // 被ConfigTool.getIntValue()使用。
  //
  public static class TooLargeException extends Exception {
    /**
     * A separate type lets callers tell a value above intMaxValue apart from a malformed one.
     */
    public TooLargeException(String message) {
      super(message);
    }
  }


  //
  // 根据字符串获取int型值。
  //
  // 参数为字符串表示的十进制的一个数。
  //
  // 不能小于0。
  //
  // 输入不合法时抛出异常。
  //
  public static int getIntValue(String s) throws Exception {
    if(s.length() == 0) {
      throw new Exception("1");
    }
    // Digits are accumulated in a long and checked after each one, so the value cannot overflow.
    // "1073741825" throws TooLargeException at its last digit, "1073741824" is returned, and a
    // sign such as "-1" raises "2". Leading zeros are accepted.
    long r = 0;
    for(int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if('0' <= c && c <= '9') {
        r = r * 10 + (c - '0');
        if(r > intMaxValue) {
          throw new TooLargeException("3"); // 太大异常。
        }
      } else {
        throw new Exception("2");
      }
    }
    return (int)r;
  }
  

  //
  // 默认页面最大长度。
  //
  // 被checkDefaultPage使用。
  //
  public static final int defaultPageMaxLength = 100;


  //
  // 检查默认页面。
  //
  // 参数表示字符串。
  //
  // 参数表示的字符串不合法时抛出异常。
  //
  // 必须至少包含一个'.'字符。
  //
  // 只允许英文字母大小写，数字，'-'字符，'_'字符，'.'字符。
  //
  // 注意文件名必须包含扩展名。
  //
  public static void checkDefaultPage(String s) throws Exception {
    if(s.length() == 0) {
      throw new Exception("s.length() == 0");
    }
    if(s.length() > defaultPageMaxLength) {
      throw new Exception("s.length() > " + defaultPageMaxLength);
    }
    // extensionNameLength restarts at each '.', so after the loop it holds the extension length:
    // "index.html" ends with 4 and passes, "index." ends with 0 and fails, and ".htaccess" passes
    // with 8.
    int extensionNameLength = 0;
    int i, dotCount = 0;
    for(i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
        || ('0' <= c && c <= '9') || c == '-' || c == '_' || c == '.') { // 正确字符。
        if(c == '.') { // 字符'.'。
          ++dotCount;
          extensionNameLength = 0;
        } else {
          ++extensionNameLength;
        }
      } else {
        throw new Exception("包含错误字符");
      }
    }
    if(dotCount <= 0) {
      throw new Exception("未包含至少一个'.'字符");
    }
    if(extensionNameLength <= 0) {
      throw new Exception("未包含扩展名");
    }
  }



  //
  // 分析XML配置数据，与Modules、FileCache的设置相同。
  //
  // 数据无效，或根元素的名称不是“Config”时抛出异常。返回的文档用完后应调用freeChildren()释放。
  //
  public static Document parseConfigDocument(byte[] xmlData) throws Exception {
    if(xmlData == null) {
      throw new NullPointerException("xmlData == null");
    }
    if(xmlData.length == 0) {
      throw new IllegalArgumentException("xmlData.length == 0");
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
  // 不加载外部实体和外部DTD。
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
  // 出错时只抛出异常，不向标准错误输出打印。
    db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
    Document d = null;
    try {
      d = db.parse(new ByteArrayInputStream(xmlData));
    } catch(Exception e) {
      // The parser's own exception is replaced by a fixed message, so its detail is not passed on.
      throw new Exception("无效XML数据。");
    }
    // The document is stripped before throwing, since the caller never receives it in this case.
    if(!d.getDocumentElement().getTagName().equals("Config")) {
      freeChildren(d);
      throw new Exception("根元素的名称不是“Config”。");
    }
    return d;
  }


  //
  // 按Enabled属性判断元素是否启用。
  //
  // 没有Enabled属性时启用；值为空时不启用；值不是true或false时抛出异常。
  //
  public static boolean isEnabled(Element e) throws Exception {
    Attr enabledAttr = e.getAttributeNode("Enabled");
    if(enabledAttr == null) {
      return true;
    }
    String enabledValue = enabledAttr.getValue();
    if(enabledValue.length() == 0) {
      return false;
    }
    try {
      // The value goes through Tool.removeWhitespaces before the true/false check; a failure is
      // rethrown with the element's tag name in the message.
      return getBooleanValue(qhs.utils.Tool.removeWhitespaces(enabledValue));
    } catch(Exception ex) {
      throw new Exception(e.getTagName() + "元素的Enabled属性未说明true值或false值。");
    }
  }


  //
  // 把相对路径解析为root目录（--ServerRoot）下的路径。
  //
  // root为null、路径为空或为绝对路径时原样返回。
  //
  public static String resolvePath(String root, String path) {
    // isAbsolute follows the running platform's rules; otherwise "lib/a.jar" under root "/srv"
    // becomes "/srv/lib/a.jar" on a Unix-like system.
    if(root == null || path == null || path.length() == 0 || new File(path).isAbsolute()) {
      return path;
    }
    return new File(root, path).getPath();
  }


}
