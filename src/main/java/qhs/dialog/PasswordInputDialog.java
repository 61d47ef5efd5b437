package qhs.dialog;

import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import java.awt.BorderLayout;

/**
 * 模态的密码输入对话框。
 */
public class PasswordInputDialog
{
	private PasswordInputDialog()
	{
	}

	/**
	 * 显示模态对话框，请求输入解密密钥库文件的密码。
	 * @param keyStore 密钥库文件
	 * @param echo 是否显示输入的字符
	 * @return 输入的密码；未输入、取消或没有显示器时返回null。
	 */
	public static String getPassword(final String keyStore, final boolean echo)
	{
		// Without a display, Swing cannot show a dialog, so null is returned as if the user
		// cancelled.
		if (GraphicsEnvironment.isHeadless())
			return null;
		// A one-element array lets the Runnable, which may run on the event thread, hand the
		// password back.
		final String[] result = new String[1];
		Runnable show = new Runnable()
		{
			@Override
			public void run()
			{
				JPasswordField field = new JPasswordField(24);
				if (echo)
					field.setEchoChar((char) 0);
				JPanel panel = new JPanel(new BorderLayout(0, 6));
				panel.add(new JLabel("请输入“" + keyStore + "”密钥库文件的密码："), BorderLayout.NORTH);
				panel.add(field, BorderLayout.CENTER);
				JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
				{
					// Puts initial focus in the password field instead of the OK button.
					@Override
					public void selectInitialValue()
					{
						field.requestFocusInWindow();
					}
				};
				javax.swing.JDialog dialog = pane.createDialog(null, "输入密码");
				dialog.setModal(true);
				dialog.setVisible(true);
				dialog.dispose();
				Object value = pane.getValue();
				if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION)
				{
					char[] password = field.getPassword();
					// Empty input is treated the same as cancel: the result stays null.
					if (password.length > 0)
						result[0] = new String(password);
				}
			}
		};
		try
		{
			// invokeAndWait throws when called on the event thread itself, so the dialog is run
			// directly there.
			if (SwingUtilities.isEventDispatchThread())
				show.run();
			else
				SwingUtilities.invokeAndWait(show);
		}
		catch (Throwable e)
		{
			return null;
		}
		return result[0];
	}
}
