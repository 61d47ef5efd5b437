package app.connection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import qhs.codec.Unloader;

/**
 * 系统驻留服务：服务器运行期间在系统托盘显示一个图标。
 * ServerConfigLoader在配置了系统驻留时调用isUnloaded()，返回false即启动失败（1050）。
 */
public class SystemTrayUnloader implements Unloader
{
   private TrayIcon trayIcon = null;

   public SystemTrayUnloader()
   {
   }

   /**
    * 创建驻留图标（只创建一次），桌面没有系统托盘或者创建失败时返回false。
    */
   @Override
   public synchronized boolean isUnloaded()
   {
      if (trayIcon != null)
         return true;
      try
      {
         if (!SystemTray.isSupported())
            return false;
         SystemTray tray = SystemTray.getSystemTray();
         int size = tray.getTrayIconSize().height > 0 ? tray.getTrayIconSize().height : 16;
         BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = image.createGraphics();
         g.setColor(new Color(0x20, 0x60, 0xc0));
         g.fillOval(0, 0, size - 1, size - 1);
         g.dispose();
         TrayIcon icon = new TrayIcon(image, "qhs http服务器");
         icon.setImageAutoSize(true);
         tray.add(icon);
         trayIcon = icon;
         return true;
      }
      catch (Throwable e)
      {
         return false;
      }
   }

   /**
    * 服务器停止后移除驻留图标；没有图标时什么也不做。
    */
   @Override
   public synchronized void unload(ClassLoader classLoader)
   {
      if (trayIcon == null)
         return;
      try
      {
         SystemTray.getSystemTray().remove(trayIcon);
      }
      catch (Throwable e)
      {
      }
      trayIcon = null;
   }
}
