/*
 * Collects the key store files used by the SSL server sockets in base, together with their
 * passwords, and checks them before the server starts. When a socket has no configured password,
 * the password provider is asked for one. A file named more than once must always carry the same
 * password, and repeated entries are dropped. Each remaining file must exist, be a regular file
 * and be readable, and is returned under its absolute path. Any failure sets codeLocation to an
 * error code, writes to the log when a writer is given, and returns null.
 */
package app.connection;

import java.io.File;

import qhs.config.interfaces.Base;
import qhs.codec.KeyStoreConfig;
import qhs.codec.PasswordProvider;
import qhs.codec.ProtocolLoader;
import qhs.interfaces.LogFileWriter;

/*
 * 服务器端密码库访问协议加载。
 */
public class KeyStoreProtocolLoader implements ProtocolLoader {
   /**
    * Error code of the last loadProtocols call: 0 on success, 1000 for a missing password, 1010
    * for conflicting passwords, 1020 for a missing file, 1030 for a path that is not a file, and
    * 1040 for an unreadable file.
    */
   private int codeLocation;
//--------构造器---------
   public KeyStoreProtocolLoader(){
   }
//---------私有----------
   private void clearCodeLocation(){
      codeLocation = 0;
   }
//---------公开----------
   public int getCodeLocation(){
      return codeLocation;
   }
//------实现访问协议加载器接口-------
   @Override
   public KeyStoreConfig[] loadProtocols(LogFileWriter logFileWriter, Base base, PasswordProvider passwordProvider){  //加载服务器访问协议。
      // Reset on each call so that a success after an earlier failure reports 0.
      clearCodeLocation();
      Base.ServerSocket[] serverSockets = base.getServerSockets();
      java.util.List<KeyStoreInfoImpl> storeInfoList = new java.util.ArrayList<KeyStoreInfoImpl>();
      try{
         for(Base.ServerSocket serverSocket:serverSockets){
            // Plain sockets, and SSL sockets with a null or empty key store path, add nothing.
            if(serverSocket.isSSLServerSocket()!=false && serverSocket.keyStore()!=null && serverSocket.keyStore().length()>0){
               String path = serverSocket.keyStore();
               String pwd = serverSocket.password();
               // A configured password wins; the provider is asked only when it is null or empty.
               if(pwd==null || pwd.isEmpty()){
                  pwd = passwordProvider.getPassword(path);
                  if(pwd==null || pwd.isEmpty()){
                     codeLocation = 1000;
                     if(logFileWriter!=null){
                        logFileWriter.write("错误：未输入解密“" + path + "”密钥库文件的密码。");
                     }
                     return null;
                  }
               }
               KeyStoreInfoImpl keyStoreInfo = new KeyStoreInfoImpl(path, pwd);
               storeInfoList.add(keyStoreInfo);
            }
         }
         //检测密码是否一致，不一致则停止启动服务器。
         for(int i=0; i<storeInfoList.size(); i++){
            KeyStoreInfoImpl keyStoreInfo1 = storeInfoList.get(i);
            if(keyStoreInfo1 == null){
               // Entries already nulled as duplicates are skipped, so each path is matched only
               // against its first occurrence.
               continue;
            }
            for(int m=i+1; m<storeInfoList.size(); m++){
               KeyStoreInfoImpl keyStoreInfo2 = storeInfoList.get(m);
               if(keyStoreInfo2 == null){
                  continue;
               }
               String path1 = keyStoreInfo1.getPath();
               String pwd1 = keyStoreInfo1.getPassword();
               String path2 = keyStoreInfo2.getPath();
               
               String pwd2 = keyStoreInfo2.getPassword();
               // Paths are compared as the strings configured, before the conversion to absolute
               // paths, so "ks.jks" and "./ks.jks" count as different files.
               if(path1.equals(path2) != false){  //同文件分别使用了多个密码验证。
                  if(pwd1.equals(pwd2) != false){
                     storeInfoList.set(m, null);
                  }else{
                     codeLocation = 1010;
                     if(logFileWriter != null){
                        logFileWriter.write("错误：使用2个以上不同的密码解密" + path1 + "文件。");
                     }
                     return null;
                  }
               }
            }
         }
         // Removal runs backwards so that removing an entry does not shift the indices still to be
         // visited.
         for(int i=storeInfoList.size()-1; 0<=i; i--){
            if(storeInfoList.get(i) == null){
               storeInfoList.remove(i);
            }
         }
         for(int i=0; i<storeInfoList.size(); i++){
            KeyStoreInfoImpl keyStoreInfo = storeInfoList.get(i);
            String oldPath = keyStoreInfo.getPath();
            String oldPwd = keyStoreInfo.getPassword();
            //检测是否存在。
            File file = new File(oldPath);
            if(file.exists() == false){
               codeLocation = 1020;
               if(logFileWriter != null){
                  logFileWriter.write("错误：“" + oldPath + "”文件不存在。");
               }
               return null;
            }
            //检测是否是文件。
            if(file.isFile() == false){
               codeLocation = 1030;
               if(logFileWriter != null){
                  logFileWriter.write("错误：“" + oldPath + "”不是一个文件。");
               }
               return null;
            }
            //检测是否可读。
            if(file.canRead() == false){
               codeLocation = 1040;
               if(logFileWriter != null){
                  logFileWriter.write("错误：“" + oldPath + "”文件不可读。");
               }
               return null;
            }
            // The entry is replaced in place, keeping its password and using the absolute form of
            // its path.
            String newPath = file.getAbsolutePath();
            KeyStoreInfoImpl newInfo = new KeyStoreInfoImpl(newPath, oldPwd);
            storeInfoList.set(i, newInfo);
         }
         // If no socket uses a key store, this yields a zero-length array rather than null.
         KeyStoreConfig[] keyStoreInfos = new KeyStoreConfig[storeInfoList.size()];
         for(int i=0; i<storeInfoList.size(); i++){
            KeyStoreConfig keyStoreInfo = storeInfoList.get(i);
            keyStoreInfos[i] = keyStoreInfo;
         }
         return keyStoreInfos;
      }finally{
         // Runs on every return; the returned array holds its own references, so clearing the list
         // does not empty it.
         storeInfoList.clear();
      }
   }
}
