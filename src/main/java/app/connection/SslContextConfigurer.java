package app.connection;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import qhs.codec.KeyStoreConfig;
import qhs.codec.Sink;
import qhs.codec.ServerInfo;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ExceptionOutputer;

/**
 * Attaches an SSLContext to each SSL server socket, using key store passwords supplied earlier
 * through accept.
 */
public class SslContextConfigurer implements Sink
{
   private KeyStoreConfig[] keyStoreConfigs = null;

   public SslContextConfigurer()
   {
   }

   /**
    * Loads a JKS key store and uses the same store for both key and trust material. Any failure is
    * logged and yields null.
    */
   private SSLContext createSslContext(LogFileWriter logFileWriter, String keyStoreFile, String password)
   {
      try
      {
         // Create/initialise the SSLContext with key material

         char[] passphrase = password.toCharArray();

         // First initialise the key and trust material.
         TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");

         // The context is created for the "TLSv1.2" protocol.
         SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
         KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
         KeyStore ks = KeyStore.getInstance("JKS");
         ks.load(new FileInputStream(keyStoreFile), passphrase);

         // Set up the trust manager factory
         tmf.init(ks);
         // Set up the key manager factory
         kmf.init(ks, passphrase);

         // Set up the HTTPS context and parameters
         sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
         return sslContext;
      }
      catch (Exception exception)
      {
         if (logFileWriter != null)
            logFileWriter.write("错误：尝试加载、解密“" + keyStoreFile + "”密钥库文件时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(exception));
         return null;
      }
   }

   @Override
   public void accept(KeyStoreConfig[] keyStoreConfigs)
   {
      this.keyStoreConfigs = keyStoreConfigs;
   }

   @Override
   public boolean drain(LogFileWriter logFileWriter, ServerInfo[] socketEntries)
   {
      // Non-SSL entries are left untouched.
      for (ServerInfo socketEntry : socketEntries)
      {
         if (socketEntry.getServerSocket().isSSLServerSocket())
         {
            // 找到对应的密码
            KeyStoreConfig keyStoreConfig = null;
            // The first config whose key store equals the socket's key store is used; the loader
            // stored absolute paths, so the configured path is made absolute the same way.
            String keyStore = new java.io.File(socketEntry.getServerSocket().keyStore()).getAbsolutePath();
            for (KeyStoreConfig k : this.keyStoreConfigs)
            {
               if (keyStore.equals(k.getKeyStore()))
               {
                  keyStoreConfig = k;
                  break;
               }
            }

            // 加载密钥库
            SSLContext sslContext = this.createSslContext(logFileWriter, keyStoreConfig.getKeyStore(), keyStoreConfig.getPassword());
            // Stops at the first key store that fails to load. Entries processed earlier keep the
            // SSL contexts already set on them.
            if (sslContext == null)
               return false;
            socketEntry.setSslContext(sslContext);
         }
      }
      return true;
   }
}
