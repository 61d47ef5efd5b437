/*
 * Starts the program by naming the main thread and setting the Swing option-pane fonts. It then
 * loads the launcher class by reflection and calls its entry method with the command-line
 * arguments. The JVM exits afterwards, whether that call returns normally or throws.
 */
package qhs;

import java.awt.Font;
import java.lang.reflect.Method;

import javax.swing.UIManager;

/**
 * 程序启动类。
 */
public class Start {

  // 执行器类，全类名。
  private static final String launcherClassName = "qhs.x3zjmfrkiagajfua8erb.vjcan0nlzyr7hhvhrycm";
  // 执行器的启动方法，入口方法。
  private static final String launcherMethodName = "bjbncf9klgakxhtrc3ga";

  private static void launch(String[] args) { // 调用执行器，不会抛出异常。
    try {
      Class cls = Class.forName(launcherClassName);
      Method run = cls.getDeclaredMethod(launcherMethodName, new String[] {}.getClass());
      // Wrapping args in an Object array makes invoke pass the whole String array as the single
      // parameter instead of spreading its elements as separate arguments.
      run.invoke(cls.newInstance(), new Object[] {args});
    } catch (Throwable e) {
    // 打印异常堆栈。
      e.printStackTrace();
    } finally {
    // 退出JVM，之前会执行其注册的ShutdownHook线程。
      System.exit(0);
    }
  }

  /**
   * 设置对话框字体。
   */
  private static void setupDialogFonts() {

    // Turns off bold text in the Metal look and feel before the dialog fonts are set.
    UIManager.put("swing.boldMetal", Boolean.FALSE);

    Font font = new Font(Font.DIALOG_INPUT, Font.PLAIN, 14);
    UIManager.put("OptionPane.messageFont", font);
    UIManager.put("OptionPane.buttonFont", font); 
  }

  /**
   * main() 程序入口方法。
   */
  public static void main(String[] args) {
  // 主线程设置名称。
    Thread.currentThread().setName("qhs");
  // 对话框字体设置。
    setupDialogFonts();
  // 启动。
    launch(args);
  }

}
