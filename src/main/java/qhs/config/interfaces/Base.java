package qhs.config.interfaces;

/**
 * 基本配置接口。
 *
 * 先调用parse()分析XML格式的配置数据，再调用checkConfig()检查配置，然后才能使用各个获取方法。
 */
public interface Base {


  /**
   * 服务器套接字配置项。
   *
   * 时间的单位为毫秒。
   */
  public static record ServerSocket(
    String address,            // 绑定的地址。
    int port,                  // 绑定的端口。
    int backlog,               // backlog值。
    long timeout,              // 已接收的连接的接收、发送超时。
    boolean block,             // 已接收的连接是否设置为阻塞型。
    long sleepTime,            // 已接收的连接的最长睡眠时间。
    boolean isSSLServerSocket, // 已接收的连接是否使用SSL协议。
    String keyStore,           // 密钥库文件。
    String password,           // 密钥库的密码，为null时由操作员输入。
    boolean authClient,        // 是否验证客户端。
    int connectionMaxCount,    // 接收连接的允许最大个数。
    int requestMaxTimes        // 每一连接的请求最大次数。
  ) {}


  /**
   * HTTP请求配置项。
   */
  public static record HTTPRequest(
    int headerBlockBufferSize, // 存放HeaderBlock的缓存区的尺寸。
    int payloadBodyBufferSize  // 存放PayloadBody的缓存区的尺寸。
  ) {}


  /**
   * URI分析器配置项。
   */
  public static record URIParser(
    int pathMaxLength, // 路径部件的允许最大长度。
    int queryMaxLength // 查询部件的允许最大长度。
  ) {}


  /**
   * 用于创建错误答复创建器的类。
   */
  public static record ErrorResponseCreater(String jarFile, String className) {}


  /**
   * 用于创建URL重写器的类。
   */
  public static record URLRewriter(String jarFile, String className) {}


  /**
   * 用于创建调试输出器的类。
   */
  public static record DebugOutputer(String jarFile, String className) {}


  /**
   * 分析XML格式的配置数据。
   *
   * 配置数据无效时抛出异常，异常的消息说明原因。
   */
  public void parse(byte[] xmlData) throws Exception;


  /**
   * 检查配置。
   *
   * 配置不能使用时（例如文档根目录不存在）抛出异常，异常的消息说明原因。
   */
  public void checkConfig() throws Exception;


  /**
   * Values come from the last successful parse(). Callers read them only after checkConfig() has
   * passed.
   */
  public String getDocumentRoot();               // 文档根目录。
  public String getDefaultPage();                // 缺省页面文件名。
  public boolean getSystemTray();                // 系统驻留。
  public boolean getSingleThreadModel();         // 单线程模型。
  public int getThreadCount();                   // http处理线程的个数。
  public int getConcurrentStreamMaxCount();      // 流并发数。
  public boolean getHeaderCompression();         // 头域压缩。
  public int getRequestDynamicTableMaxSize();    // 请求动态表的最大尺寸。
  public int getResponseDynamicTableMaxSize();   // 答复动态表的最大尺寸。
  public int getFrameMaxSize();                  // 接收帧的最大尺寸。
  public ServerSocket[] getServerSockets();      // 服务器套接字。
  public HTTPRequest getHTTPRequest();           // HTTP请求。
  public URIParser getURIParser();               // URI分析器。
  public ErrorResponseCreater getErrorResponseCreater(); // 未配置时为null。
  public URLRewriter getURLRewriter();           // 未配置时为null。
  public DebugOutputer getDebugOutputer();       // 未配置时为null。
  public String getLogFile();                    // log文件，空字符串表示不写log。
  /**
   * Loopback binding means only processes on this host can reach the shutdown port.
   */
  public int getShutdownPort();                  // 终止端口，绑定在127.0.0.1上。
  /**
   * 256 bits / 8 = 32 bytes. The hashed input is the password's bytes followed by one LF byte, so
   * input without the trailing LF gives a different digest.
   */
  public byte[] getShutdownDigest();             // 终止密码加换行符（LF）的SHA-256摘要，32个字节。


}
