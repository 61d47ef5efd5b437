package qhs.x3zjmfrkiagajfua8erb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qhs.TestSupport;

/**
 * 经由执行器启动一个TLS服务器套接字：HttpClient以HTTP/2（ALPN h2）取得文件；密钥库密码错误时停止启动。
 */
public class LauncherTlsTest
{
   /**
    * Used both to create the key store and for the client's trust store.
    */
   private static final String STORE_PASSWORD = "changeit";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** 服务器目录：密钥库server.jks（证书含127.0.0.1），一个TLS服务器套接字，密钥库为相对路径。 */
   private TestSupport.Server server(String keyStorePassword) throws Exception
   {
      TestSupport.Server server = new TestSupport.Server(tmp.getRoot());
      // The server configures the key store by the relative name "server.jks", with this file in
      // the server root.
      TestSupport.keyStore(new File(server.root, "server.jks"), STORE_PASSWORD);
      return server.file("conf/www/index.html", "<html>qhs over TLS</html>").attr("ServerSocket", "SSL", "true")
            .attr("ServerSocket", "KeyStore", "server.jks").attr("ServerSocket", "Password", keyStorePassword);
   }

   @Test(timeout = 60000)
   public void tlsListenerServesFileOverH2() throws Exception
   {
      TestSupport.Server server = server(STORE_PASSWORD).start();
      try
      {
         HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
               .sslContext(TestSupport.trusting(new File(server.root, "server.jks"), STORE_PASSWORD))
               .connectTimeout(Duration.ofSeconds(10)).build();
         HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.port + "/index.html"))
               .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
         assertEquals(200, response.statusCode());
         // Fails if the connection fell back to HTTP/1.1 rather than negotiating h2.
         assertEquals(HttpClient.Version.HTTP_2, response.version());
         assertEquals("<html>qhs over TLS</html>", response.body());
      }
      finally
      {
         server.stop();
      }
   }

   @Test(timeout = 60000)
   public void wrongKeyStorePasswordStopsTheStart() throws Exception
   {
      // The key store was created with STORE_PASSWORD, so the configured password cannot load it.
      TestSupport.Server server = server("wrong-password");
      server.run();
      String log = server.log();
      assertTrue(log, log.contains("错误：尝试加载、解密“" + new File(server.root, "server.jks").getAbsolutePath() + "”密钥库文件时抛出异常："));
      assertFalse(log, log.contains("http服务器已启动"));
      assertFalse(TestSupport.canConnect(server.port));
   }
}
