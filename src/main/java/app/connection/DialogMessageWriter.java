/*
 * Shows messages and errors to the user as Swing dialogs.
 */
package app.connection;

import javax.swing.JOptionPane;

import qhs.codec.KeyValueSink;

public class DialogMessageWriter implements KeyValueSink
{
   public DialogMessageWriter()
   {
   }

   @Override
   public void showMessage(String message, String title)
   {
      try
      {
         // Every message uses the error icon; if the dialog fails, such as when headless, only the
         // text goes to standard output.
         JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
      }
      catch (Throwable exception)
      {
         System.out.println(message);
      }
   }

   @Override
   public void showError(String message)
   {
      showMessage(message, "错误");
   }
}
