/*
 * Supplies passwords by asking the user through PasswordInputDialog with the given prompt.
 */
package app.connection;

import qhs.codec.PasswordProvider;
import qhs.dialog.PasswordInputDialog;

public class PasswordPrompter implements PasswordProvider
{
   public PasswordPrompter()
   {
   }

   @Override
   public String getPassword(String prompt)
   {
      return PasswordInputDialog.getPassword(prompt, false);
   }
}
