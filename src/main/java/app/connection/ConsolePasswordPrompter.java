package app.connection;

import java.io.Console;

import qhs.codec.PasswordProvider;

/**
 * 从控制台读取密码，输入时不回显。
 */
public class ConsolePasswordPrompter implements PasswordProvider
{
   public ConsolePasswordPrompter()
   {
   }

   @Override
   public String getPassword(String prompt)
   {
      Console console = System.console();
      // 没有控制台时视为未输入密码。
      if (console == null)
         return null;
      // The prompt text fills the keystore name into the message; a null from readPassword is
      // treated as no password entered.
      char[] password = console.readPassword("请输入“%s”密钥库文件的密码：", prompt);
      if (password == null)
         return null;
      return new String(password);
   }
}
