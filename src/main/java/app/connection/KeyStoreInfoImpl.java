package app.connection;

import qhs.codec.KeyStoreConfig;

/*
 * 密钥库文件信息：路径和密码。
 */
public class KeyStoreInfoImpl implements KeyStoreConfig {
   private final String path;
   private final String password;
//--------构造器---------
   public KeyStoreInfoImpl(String path, String password){
      this.path = path;
      this.password = password;
   }
//---------公开----------
   public String getPath(){
      return path;
   }
//------实现密钥库配置接口-------
   @Override
   public String getKeyStore(){
      // Returns the same path as getPath.
      return path;
   }

   @Override
   public String getPassword(){
      return password;
   }
}
