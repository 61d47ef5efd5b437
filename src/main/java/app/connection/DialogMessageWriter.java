package app.connection;

import javax.swing.JOptionPane;

import qhs.codec.KeyValueSink;

/**
 * Shows each message as an error dialog.
 */
public class DialogMessageWriter implements KeyValueSink
{
   public DialogMessageWriter()
   {
   }

   @Override
   public void setProperty(String propertyValue, String propertyName)
   {
      try
      {
         JOptionPane.showMessageDialog(null, propertyValue, propertyName, JOptionPane.ERROR_MESSAGE);
      }
      catch (Throwable exception)
      {
         System.out.println(propertyValue);
      }
   }

   @Override
   public void removeProperty(String propertyValue)
   {
      setProperty(propertyValue, "错误");
   }
}
