package qhs.config;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qhs.config.interfaces.Base;
import qhs.utils.Tool;

/**
 * 基本配置类（Base.xml）。
 *
 * 相对路径（log文件、文档根目录、jar文件、密钥库文件）按构造方法给出的服务器目录（--ServerRoot）解析。
 */
public class BaseImpl implements Base {


  /**
   * XML名字类。
   */
  public static class XMLNames {
    public static final String DOCUMENT_ROOT = "DocumentRoot";
    public static final String DEFAULT_PAGE = "DefaultPage";
    public static final String SYSTEM_TRAY = "SystemTray";
    public static final String SINGLE_THREAD_MODEL = "SingleThreadModel";
    public static final String THREAD_COUNT = "ThreadCount";
    public static final String CONCURRENT_STREAM_MAX_COUNT = "ConcurrentStreamMaxCount";
    public static final String HEADER_COMPRESSION = "HeaderCompression";
    public static final String REQUEST_DYNAMIC_TABLE_MAX_SIZE = "RequestDynamicTableMaxSize";
    public static final String RESPONSE_DYNAMIC_TABLE_MAX_SIZE = "ResponseDynamicTableMaxSize";
    public static final String FRAME_MAX_SIZE = "FrameMaxSize";
    public static final String LOG_FILE = "LogFile";
    public static final String SERVER_SOCKET = "ServerSocket";
    public static final String ADDRESS = "Address";
    public static final String PORT = "Port";
    public static final String BACKLOG = "Backlog";
    public static final String TIMEOUT = "Timeout";
    public static final String BLOCK = "Block";
    public static final String SLEEP_TIME = "SleepTime";
    public static final String SSL = "SSL";
    public static final String KEY_STORE = "KeyStore";
    public static final String PASSWORD = "Password";
    public static final String AUTH_CLIENT = "AuthClient";
    public static final String CONNECTION_MAX_COUNT = "ConnectionMaxCount";
    public static final String REQUEST_MAX_TIMES = "RequestMaxTimes";
    public static final String HTTP_REQUEST = "HTTPRequest";
    public static final String HEADER_BLOCK_BUFFER_SIZE = "HeaderBlockBufferSize";
    public static final String PAYLOAD_BODY_BUFFER_SIZE = "PayloadBodyBufferSize";
    public static final String URI_PARSER = "URIParser";
    public static final String PATH_MAX_LENGTH = "PathMaxLength";
    public static final String QUERY_MAX_LENGTH = "QueryMaxLength";
    public static final String ERROR_RESPONSE_CREATER = "ErrorResponseCreater";
    public static final String URL_REWRITER = "URLRewriter";
    public static final String DEBUG_OUTPUTER = "DebugOutputer";
    public static final String JAR_FILE = "JarFile";
    public static final String CLASS = "Class";
    public static final String SHUTDOWN = "Shutdown";
    public static final String PASSWORD_DIGEST = "PasswordDigest";
  }


  private final String serverRoot;

  private String documentRoot = null;
  private String defaultPage = "index.html";
  private boolean systemTray = false;
  private boolean singleThreadModel = false;
  private int threadCount = 4;
  private int concurrentStreamMaxCount = 100;
  private boolean headerCompression = true;
  private int requestDynamicTableMaxSize = 4096;
  private int responseDynamicTableMaxSize = 4096;
  private int frameMaxSize = 16384;
  private String logFile = "";
  private ServerSocket[] serverSockets = new ServerSocket[0];
  private HTTPRequest httpRequest = new HTTPRequest(16384, 16384);
  private URIParser uriParser = new URIParser(2048, 1024);
  private ErrorResponseCreater errorResponseCreater = null;
  private URLRewriter urlRewriter = null;
  private DebugOutputer debugOutputer = null;
  private int shutdownPort = 0;
  private byte[] shutdownDigest = new byte[0];


  /**
   * 构造方法。
   *
   * @param serverRoot 服务器目录（--ServerRoot），相对路径按它解析；为null时不解析。
   */
  public BaseImpl(String serverRoot) {
    this.serverRoot = serverRoot;
  }


  //
  // 取得根元素下唯一的指定元素，不存在时返回null，重复时抛出异常。
  //
  private static Element getElement(Element root, String name) throws Exception {
    Element r = null;
    for(org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if(n instanceof Element && ((Element)n).getTagName().equals(name)) {
        if(r != null) {
          throw new Exception("包含多个" + name + "元素。");
        }
        r = (Element)n;
      }
    }
    return r;
  }


  //
  // 取得根元素下的指定元素的文本，去掉两端的空白；元素不存在时返回null。
  //
  private static String getText(Element root, String name) throws Exception {
    Element e = getElement(root, name);
    return e == null ? null : e.getTextContent().trim();
  }


  //
  // 取得必需的文本元素。
  //
  private static String getRequiredText(Element root, String name) throws Exception {
    String s = getText(root, name);
    if(s == null) {
      throw new Exception("缺少" + name + "元素。");
    }
    if(s.length() == 0) {
      throw new Exception(name + "元素未说明值。");
    }
    return s;
  }


  //
  // 布尔值。s为null时返回缺省值。what描述值的位置，例如“SystemTray元素”。
  //
  private static boolean toBoolean(String s, String what, boolean defaultValue) throws Exception {
    if(s == null) {
      return defaultValue;
    }
    try {
      return ConfigTool.getBooleanValue(Tool.removeWhitespaces(s));
    } catch(Exception ex) {
      throw new Exception(what + "未说明true值或false值。");
    }
  }


  //
  // 整数值，范围为[min, max]。s为null时返回缺省值。
  //
  private static int toInt(String s, String what, int defaultValue, int min, int max) throws Exception {
    if(s == null) {
      return defaultValue;
    }
    s = Tool.removeWhitespaces(s);
    if(s.length() == 0) {
      throw new Exception(what + "未说明值。");
    }
    int v;
    try {
      v = ConfigTool.getIntValue(s);
    } catch(Exception ex) {
      throw new Exception(what + "说明的“" + s + "”不是有效的数值，范围应为" + min + "至" + max + "。");
    }
    if(v < min || max < v) {
      throw new Exception(what + "说明的“" + s + "”超出范围，范围应为" + min + "至" + max + "。");
    }
    return v;
  }


  //
  // 元素的属性值，没有该属性时返回null。
  //
  private static String attr(Element e, String name) {
    Attr a = e.getAttributeNode(name);
    return a == null ? null : a.getValue();
  }


  //
  // 必需的属性值。
  //
  private static String requiredAttr(Element e, String name) throws Exception {
    String s = attr(e, name);
    if(s == null) {
      throw new Exception(e.getTagName() + "元素没有" + name + "属性。");
    }
    s = s.trim();
    if(s.length() == 0) {
      throw new Exception(e.getTagName() + "元素的" + name + "属性未说明值。");
    }
    return s;
  }


  private static String what(Element e, String attrName) {
    return e.getTagName() + "元素的" + attrName + "属性";
  }


  //
  // 抽取JarFile、Class属性。元素不存在或不启用时返回null。
  //
  private String[] extractClass(Element root, String name) throws Exception {
    Element e = getElement(root, name);
    if(e == null || !ConfigTool.isEnabled(e)) {
      return null;
    }
    String jarFile = requiredAttr(e, XMLNames.JAR_FILE);
    try {
      ConfigTool.checkJarFileName(jarFile);
    } catch(Exception ex) {
      throw new Exception(what(e, XMLNames.JAR_FILE) + "说明的jar文件无效。");
    }
    String className = Tool.removeWhitespaces(requiredAttr(e, XMLNames.CLASS));
    try {
      Modules.checkClassName(className);
    } catch(Exception ex) {
      throw new Exception(what(e, XMLNames.CLASS) + "说明的“" + className + "”类名无效。");
    }
    return new String[] {ConfigTool.resolvePath(serverRoot, jarFile), className};
  }


  //
  // 抽取一个ServerSocket元素。
  //
  private ServerSocket extractServerSocket(Element e) throws Exception {
    String address = Tool.removeWhitespaces(requiredAttr(e, XMLNames.ADDRESS));
    int port = toInt(requiredAttr(e, XMLNames.PORT), what(e, XMLNames.PORT), 0, 1, 65535);
    int backlog = toInt(attr(e, XMLNames.BACKLOG), what(e, XMLNames.BACKLOG), 100, 1, 65535);
    int timeout = toInt(attr(e, XMLNames.TIMEOUT), what(e, XMLNames.TIMEOUT), 30000, 0, ConfigTool.intMaxValue);
    boolean block = toBoolean(attr(e, XMLNames.BLOCK), what(e, XMLNames.BLOCK), false);
    int sleepTime = toInt(attr(e, XMLNames.SLEEP_TIME), what(e, XMLNames.SLEEP_TIME), 30000, 0, ConfigTool.intMaxValue);
    boolean ssl = toBoolean(attr(e, XMLNames.SSL), what(e, XMLNames.SSL), false);
    String keyStore = null;
    String password = null;
    boolean authClient = false;
    if(ssl) {
      keyStore = ConfigTool.resolvePath(serverRoot, requiredAttr(e, XMLNames.KEY_STORE));
      password = attr(e, XMLNames.PASSWORD);
      authClient = toBoolean(attr(e, XMLNames.AUTH_CLIENT), what(e, XMLNames.AUTH_CLIENT), false);
    }
    int connectionMaxCount = toInt(attr(e, XMLNames.CONNECTION_MAX_COUNT), what(e, XMLNames.CONNECTION_MAX_COUNT), 100, 1, 100000);
    int requestMaxTimes = toInt(attr(e, XMLNames.REQUEST_MAX_TIMES), what(e, XMLNames.REQUEST_MAX_TIMES), 600, 1, ConfigTool.intMaxValue);
    return new ServerSocket(address, port, backlog, timeout, block, sleepTime, ssl, keyStore, password,
      authClient, connectionMaxCount, requestMaxTimes);
  }


  //
  // 十六进制字符串转为字节数组，格式不对时返回null。
  //
  private static byte[] hexToBytes(String s) {
    if(s.length() % 2 != 0) {
      return null;
    }
    byte[] r = new byte[s.length() / 2];
    for(int i = 0; i < r.length; ++i) {
      int h = Character.digit(s.charAt(2 * i), 16);
      int l = Character.digit(s.charAt(2 * i + 1), 16);
      if(h < 0 || l < 0) {
        return null;
      }
      r[i] = (byte)(h << 4 | l);
    }
    return r;
  }


  //
  // 抽取配置数据。
  //
  private void extract(Element root) throws Exception {
  // 文档根目录。
    documentRoot = ConfigTool.resolvePath(serverRoot, getRequiredText(root, XMLNames.DOCUMENT_ROOT));
  // 缺省页面文件名。
    String s = getText(root, XMLNames.DEFAULT_PAGE);
    if(s != null) {
      try {
        ConfigTool.checkDefaultPage(s);
      } catch(Exception ex) {
        throw new Exception(XMLNames.DEFAULT_PAGE + "元素说明的“" + s + "”缺省页面文件名无效：" + ex.getMessage() + "。");
      }
      defaultPage = s;
    }
  // 简单值。
    systemTray = toBoolean(getText(root, XMLNames.SYSTEM_TRAY), XMLNames.SYSTEM_TRAY + "元素", systemTray);
    singleThreadModel = toBoolean(getText(root, XMLNames.SINGLE_THREAD_MODEL), XMLNames.SINGLE_THREAD_MODEL + "元素", singleThreadModel);
    threadCount = toInt(getText(root, XMLNames.THREAD_COUNT), XMLNames.THREAD_COUNT + "元素", threadCount, 1, 1024);
    concurrentStreamMaxCount = toInt(getText(root, XMLNames.CONCURRENT_STREAM_MAX_COUNT), XMLNames.CONCURRENT_STREAM_MAX_COUNT + "元素", concurrentStreamMaxCount, 1, 1000);
    headerCompression = toBoolean(getText(root, XMLNames.HEADER_COMPRESSION), XMLNames.HEADER_COMPRESSION + "元素", headerCompression);
    requestDynamicTableMaxSize = toInt(getText(root, XMLNames.REQUEST_DYNAMIC_TABLE_MAX_SIZE), XMLNames.REQUEST_DYNAMIC_TABLE_MAX_SIZE + "元素", requestDynamicTableMaxSize, 0, 65536);
    responseDynamicTableMaxSize = toInt(getText(root, XMLNames.RESPONSE_DYNAMIC_TABLE_MAX_SIZE), XMLNames.RESPONSE_DYNAMIC_TABLE_MAX_SIZE + "元素", responseDynamicTableMaxSize, 0, 65536);
    // 帧载荷的最大尺寸，HTTP/2的下限为16384；上限受每个线程65536字节的读缓存区限制。
    frameMaxSize = toInt(getText(root, XMLNames.FRAME_MAX_SIZE), XMLNames.FRAME_MAX_SIZE + "元素", frameMaxSize, 16384, 65536 - 9);
  // log文件。
    s = getText(root, XMLNames.LOG_FILE);
    logFile = s == null ? "" : ConfigTool.resolvePath(serverRoot, s);
  // 服务器套接字。
    ArrayList<ServerSocket> l = new ArrayList<ServerSocket>();
    NodeList nl = root.getElementsByTagName(XMLNames.SERVER_SOCKET);
    for(int i = 0; i < nl.getLength(); ++i) {
      Element e = (Element)nl.item(i);
      if(ConfigTool.isEnabled(e)) {
        l.add(extractServerSocket(e));
      }
    }
    if(l.size() == 0) {
      throw new Exception("未说明任何启用的" + XMLNames.SERVER_SOCKET + "元素。");
    }
    serverSockets = l.toArray(new ServerSocket[l.size()]);
  // HTTP请求。
    Element e = getElement(root, XMLNames.HTTP_REQUEST);
    if(e != null) {
      httpRequest = new HTTPRequest(
        toInt(attr(e, XMLNames.HEADER_BLOCK_BUFFER_SIZE), what(e, XMLNames.HEADER_BLOCK_BUFFER_SIZE), httpRequest.headerBlockBufferSize(), 1, 16777216),
        toInt(attr(e, XMLNames.PAYLOAD_BODY_BUFFER_SIZE), what(e, XMLNames.PAYLOAD_BODY_BUFFER_SIZE), httpRequest.payloadBodyBufferSize(), 1, 16777216));
    }
  // URI分析器。
    e = getElement(root, XMLNames.URI_PARSER);
    if(e != null) {
      uriParser = new URIParser(
        toInt(attr(e, XMLNames.PATH_MAX_LENGTH), what(e, XMLNames.PATH_MAX_LENGTH), uriParser.pathMaxLength(), 1, ConfigTool.intMaxValue),
        toInt(attr(e, XMLNames.QUERY_MAX_LENGTH), what(e, XMLNames.QUERY_MAX_LENGTH), uriParser.queryMaxLength(), 1, ConfigTool.intMaxValue));
    }
  // 错误答复创建器、URL重写器、调试输出器。
    String[] c = extractClass(root, XMLNames.ERROR_RESPONSE_CREATER);
    errorResponseCreater = c == null ? null : new ErrorResponseCreater(c[0], c[1]);
    c = extractClass(root, XMLNames.URL_REWRITER);
    urlRewriter = c == null ? null : new URLRewriter(c[0], c[1]);
    c = extractClass(root, XMLNames.DEBUG_OUTPUTER);
    debugOutputer = c == null ? null : new DebugOutputer(c[0], c[1]);
  // 终止端口与终止密码的摘要。
    e = getElement(root, XMLNames.SHUTDOWN);
    if(e == null) {
      throw new Exception("缺少" + XMLNames.SHUTDOWN + "元素。");
    }
    shutdownPort = toInt(requiredAttr(e, XMLNames.PORT), what(e, XMLNames.PORT), 0, 1, 65535);
    s = Tool.removeWhitespaces(requiredAttr(e, XMLNames.PASSWORD_DIGEST));
    byte[] digest = hexToBytes(s);
    if(digest == null || digest.length != 32) {
      throw new Exception(what(e, XMLNames.PASSWORD_DIGEST) + "应为64个十六进制字符（密码加换行符的SHA-256摘要）。");
    }
    shutdownDigest = digest;
  }


  @Override
  public void parse(byte[] xmlData) throws Exception {
    Document d = ConfigTool.parseConfigDocument(xmlData);
    try {
      extract(d.getDocumentElement());
    } finally {
      ConfigTool.freeChildren(d);
    }
  }


  //
  // 检查文件存在且可读。
  //
  private static void checkReadableFile(String what, String path) throws Exception {
    File f = new File(path);
    if(!f.isFile()) {
      throw new Exception(what + "说明的“" + path + "”文件不存在。");
    }
    if(!f.canRead()) {
      throw new Exception(what + "说明的“" + path + "”文件不可读。");
    }
  }


  @Override
  public void checkConfig() throws Exception {
    if(documentRoot == null) {
      throw new Exception("未分析配置数据。");
    }
    File f = new File(documentRoot);
    if(!f.exists()) {
      throw new Exception(XMLNames.DOCUMENT_ROOT + "元素说明的“" + documentRoot + "”目录不存在。");
    }
    if(!f.isDirectory()) {
      throw new Exception(XMLNames.DOCUMENT_ROOT + "元素说明的“" + documentRoot + "”不是目录。");
    }
    if(!f.canRead()) {
      throw new Exception(XMLNames.DOCUMENT_ROOT + "元素说明的“" + documentRoot + "”目录不可读。");
    }
    if(errorResponseCreater != null) {
      checkReadableFile(XMLNames.ERROR_RESPONSE_CREATER + "元素的" + XMLNames.JAR_FILE + "属性", errorResponseCreater.jarFile());
    }
    if(urlRewriter != null) {
      checkReadableFile(XMLNames.URL_REWRITER + "元素的" + XMLNames.JAR_FILE + "属性", urlRewriter.jarFile());
    }
    if(debugOutputer != null) {
      checkReadableFile(XMLNames.DEBUG_OUTPUTER + "元素的" + XMLNames.JAR_FILE + "属性", debugOutputer.jarFile());
    }
  }


  @Override
  public String getDocumentRoot() {
    return documentRoot;
  }


  @Override
  public String getDefaultPage() {
    return defaultPage;
  }


  @Override
  public boolean getSystemTray() {
    return systemTray;
  }


  @Override
  public boolean getSingleThreadModel() {
    return singleThreadModel;
  }


  @Override
  public int getThreadCount() {
    return threadCount;
  }


  @Override
  public int getConcurrentStreamMaxCount() {
    return concurrentStreamMaxCount;
  }


  @Override
  public boolean getHeaderCompression() {
    return headerCompression;
  }


  @Override
  public int getRequestDynamicTableMaxSize() {
    return requestDynamicTableMaxSize;
  }


  @Override
  public int getResponseDynamicTableMaxSize() {
    return responseDynamicTableMaxSize;
  }


  @Override
  public int getFrameMaxSize() {
    return frameMaxSize;
  }


  @Override
  public ServerSocket[] getServerSockets() {
    return serverSockets.clone();
  }


  @Override
  public HTTPRequest getHTTPRequest() {
    return httpRequest;
  }


  @Override
  public URIParser getURIParser() {
    return uriParser;
  }


  @Override
  public ErrorResponseCreater getErrorResponseCreater() {
    return errorResponseCreater;
  }


  @Override
  public URLRewriter getURLRewriter() {
    return urlRewriter;
  }


  @Override
  public DebugOutputer getDebugOutputer() {
    return debugOutputer;
  }


  @Override
  public String getLogFile() {
    return logFile;
  }


  @Override
  public int getShutdownPort() {
    return shutdownPort;
  }


  @Override
  public byte[] getShutdownDigest() {
    return shutdownDigest.clone();
  }


}
