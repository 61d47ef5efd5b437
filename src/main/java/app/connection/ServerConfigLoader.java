/*
 * Loads and checks the server's configuration files, writing progress to an optional log writer
 * and showing hard errors through a KeyValueSink. loadConfig runs first: it parses the main file
 * into the supplied Base, opens the log writer named there and logs every setting.
 * getLogFileWriter then hands that writer to the later loaders. The media-type, module and object
 * loaders each read one file, return a newly built object when the file is missing, and return
 * null when parsing fails. loadConfig, checkRule and the three object-class loaders record where
 * they failed in codeLocation, which callers read through getCodeLocation after a false or null
 * result.
 */
package app.connection;

import java.util.Calendar;

import qhs.codec.ConfigLoader;
import qhs.codec.KeyValueSink;
import qhs.codec.LogWriterFactory;
import qhs.codec.ResourceStore;
import qhs.codec.Unloader;
import qhs.config.MediaTypes;
import qhs.config.Modules;
import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.interfaces.LogFileWriter;
import qhs.utils.Tool;

public class ServerConfigLoader implements ConfigLoader {
	/**
	 * Each level adds three spaces, so nested log lines line up under their headings.
	 */
	private static final String indentLevel1= "   ";
	private static final String indentLevel2= indentLevel1 + indentLevel1;
	private static final String indentLevel3= indentLevel2 + indentLevel1;
	
	public static String yesNo(boolean b) {
		return b ? "是" : "否";
	}
	/**
	 * Splits a byte count into gigabyte, megabyte and kilobyte parts, subtracting each part once
	 * it is written, then appends the leftover bytes with no suffix; units with a zero count are
	 * left out. For example 1536 gives "1k512", 1073741825 gives "1g1", and zero or negative input
	 * gives "0".
	 */
	public static String formatSize(long len) {
		if (len <= 0) {
			return "0";
		}
		String r= new String();
		long t;
		// 1024*1024*1024 is 1073741824, which still fits in an int, and multiplying it by the long
		// t is done in long.
		if ((t= len / (1024 * 1024 * 1024)) > 0) {
			r+= t + "g";
			len-= t * (1024 * 1024 * 1024);
		}
		if ((t= len / (1024 * 1024)) > 0) {
			r+= t + "m";
			len-= t * (1024 * 1024);
		}
		if ((t= len / 1024) > 0) {
			r+= t + "k";
			len-= t * 1024;
		}
		if (len > 0) {
			r+= len;
		}
		return r;
	}
	/**
	 * Formats the time in the default time zone as year/month/day hour:minute:second with no zero
	 * padding, so 9 hours 5 minutes 3 seconds prints as 9:5:3.
	 */
	public static String formatTime(long millis) {
		Calendar c= Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Calendar months start at zero, hence the plus one.
		return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + " " +
				c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
	}
	
	private LogFileWriter logFileWriter;
	/*
	0为没有错误
	1xxx加载服务器的配置文件
	2xxx加载配置缺省页面文件名、头域的文件
	5xxx加载安装在全局对象池中的对象类
	6xxx加载安装在线程特有对象池中的对象类
	7xxx加载安装在连接特有对象池中的对象类
	*/
	private int codeLocation;
	/**
	 * loadConfig, checkRule and the object-class loaders call this first, so a code left over from
	 * an earlier call is not read as a new failure.
	 */
	private void clearCodeLocation() {
		codeLocation= 0;
	}
	public int getCodeLocation() {
		return codeLocation;
	}
	/**
	 * The leading line break puts the jar and class name on their own lines, two levels deep,
	 * under the heading that precedes them.
	 */
	private String describeClass(String jar, String name) {
		return new StringBuilder().append("\r\n").append(indentLevel2).append("jar包：").append(jar).append("\r\n").
				append(indentLevel2).append("类名：").append(name).toString();
	}
	
	/**
	 * The writer stays null until loadConfig finds a non-blank log file name.
	 */
	public ServerConfigLoader() {
		logFileWriter= null;
	}
	
	@Override
	public boolean loadConfig(String file, LogWriterFactory lwf, KeyValueSink kvs, Unloader unloader, Base config) {
		clearCodeLocation();
		byte[] data= Tool.loadFile(file);
		if (data == null) {
			codeLocation= 1010;
			kvs.showError("不能加载“" + file + "”文件。");
			return false;
		}
		try {
			// Any Throwable thrown while parsing is caught, so a malformed file gives code 1020
			// and a shown message instead of an escaping error.
			config.parse(data);
		} catch (Throwable e) {
			codeLocation= 1020;
			kvs.showError("分析“" + file + "”文件时出错：\r\n" + e.getMessage());
			return false;
		}
		
		// A blank log file name means no logging; every later write checks logFileWriter for null.
		if (Tool.removeWhitespaces(config.getLogFile()).length() > 0) {
			logFileWriter= lwf.createLogWriter(config.getLogFile());
			if (logFileWriter == null) {
				codeLocation= 1030;
				kvs.showError("不能打开“" + config.getLogFile() + "”log文件。");
				return false;
			} else {
				logFileWriter.write("启动http服务器 -- " + formatTime(System.currentTimeMillis()));
			}
		}
		
		if (logFileWriter != null) {
			logFileWriter.write("正在检测基本配置...");
		}
		// A failed check is only written to the log and not shown through kvs, so with no log
		// open, code 1040 is the only sign of it.
		try {
			config.checkConfig();
		} catch (Exception e) {
			codeLocation= 1040;
			if (logFileWriter != null) {
				logFileWriter.write("错误：" + e.getMessage());
			}
			return false;
		}
		if (logFileWriter != null) {
			logFileWriter.write("基本配置：");
			logFileWriter.write(indentLevel1 + "文档根目录：" + config.getDocumentRoot());
			logFileWriter.write(indentLevel1 + "缺省页面文件名：" + config.getDefaultPage());
			logFileWriter.write(indentLevel1 + "系统驻留：" + yesNo(config.getSystemTray()));
			logFileWriter.write(indentLevel1 + "单线程模型：" + yesNo(config.getSingleThreadModel()));
			// Under the single-thread model the logged thread count is always 0, whatever the
			// configured count.
			logFileWriter.write(indentLevel1 + "http处理线程的个数：" +
					(config.getSingleThreadModel() ? 0 : config.getThreadCount()));
			logFileWriter.write(indentLevel1 + "流并发数：" + config.getConcurrentStreamMaxCount());
			logFileWriter.write(indentLevel1 + "头域压缩：" + yesNo(config.getHeaderCompression()));
			logFileWriter.write(indentLevel1 + "请求动态表的最大尺寸：" + config.getRequestDynamicTableMaxSize());
			logFileWriter.write(indentLevel1 + "答复动态表的最大尺寸：" + config.getResponseDynamicTableMaxSize());
			logFileWriter.write(indentLevel1 + "接收帧的最大尺寸：" + config.getFrameMaxSize());
			
			Base.ServerSocket[] scs= config.getServerSockets();
			// Sockets are numbered from 1 in the log.
			for (int i= 0; i < scs.length; i++) {
				Base.ServerSocket sc= scs[i];
				logFileWriter.write(indentLevel1 + "服务器套接字（" + (i + 1) + "）：");
				
				logFileWriter.write(indentLevel2 + "绑定的地址：" + sc.address());
				logFileWriter.write(indentLevel2 + "绑定的端口：" + sc.port());
				logFileWriter.write(indentLevel2 + "backlog值：" + sc.backlog());
				logFileWriter.write(indentLevel2 + "已接收的连接的接收、发送超时：" + sc.timeout() + "毫秒");
				logFileWriter.write(indentLevel2 + "已接收的连接是否设置为阻塞型：" + yesNo(sc.block()));
				logFileWriter.write(indentLevel2 + "已接收的连接的最长睡眠时间：" + sc.sleepTime() + "毫秒");
				logFileWriter.write(indentLevel2 + "已接收的连接是否使用SSL协议：" + yesNo(sc.isSSLServerSocket()));
				// The key store and client-check settings are logged only for SSL sockets.
				if (sc.isSSLServerSocket()) {
					logFileWriter.write(indentLevel2 + "密钥库文件：" + sc.keyStore());
					logFileWriter.write(indentLevel2 + "是否验证客户端：" + yesNo(sc.authClient()));
				}
				logFileWriter.write(indentLevel2 + "接收连接的允许最大个数：" + sc.connectionMaxCount());
				logFileWriter.write(indentLevel2 + "每一连接的请求最大次数：" + sc.requestMaxTimes());
			}
			
			Base.HTTPRequest hr= config.getHTTPRequest();
			logFileWriter.write(indentLevel1 + "HTTP请求：");
			logFileWriter.write(indentLevel2 + "存放HeaderBlock的缓存区的尺寸：" + hr.headerBlockBufferSize());
			logFileWriter.write(indentLevel2 + "存放PayloadBody的缓存区的尺寸：" + hr.payloadBodyBufferSize());
			
			Base.URIParser uri= config.getURIParser();
			logFileWriter.write(indentLevel1 + "URI分析器：");
			logFileWriter.write(indentLevel2 + "路径部件的允许最大长度：" + uri.pathMaxLength() + "个字节");
			// The query limit goes through formatSize, while the path limit is logged as a raw
			// number.
			logFileWriter.write(indentLevel2 + "查询部件的允许最大长度：" + formatSize(uri.queryMaxLength()) + "个字节");
			
			Base.ErrorResponseCreater err= config.getErrorResponseCreater();
			String s= err == null ? "无" : describeClass(err.jarFile(), err.className());
			logFileWriter.write(indentLevel1 + "用于创建错误答复创建器的类：" + s);
			
			Base.URLRewriter ur= config.getURLRewriter();
			s= ur == null ? "无" : describeClass(ur.jarFile(), ur.className());
			logFileWriter.write(indentLevel1 + "用于创建URL重写器的类：" + s);
			
			Base.DebugOutputer don= config.getDebugOutputer();
			s= don == null ? "无" : describeClass(don.jarFile(), don.className());
			logFileWriter.write(indentLevel1 + "用于创建调试输出器的类：" + s);
			
			logFileWriter.write(indentLevel1 + "log文件：" + config.getLogFile());
		}
		
		// When a system tray icon is requested, loading succeeds only if unloader.isUnloaded()
		// returns true; otherwise it fails with code 1050.
		if (config.getSystemTray() && !unloader.isUnloaded()) {
			codeLocation= 1050;
			if (logFileWriter != null) {
				logFileWriter.write("错误：不能创建系统驻留图标。");
			}
			return false;
		}
		return true;
	}
	
	@Override
	public LogFileWriter getLogFileWriter() {
		return logFileWriter;
	}
	
	@Override
	public MediaTypes loadMediaTypes(LogFileWriter lfw, KeyValueSink kvs, String file) {
		if (lfw != null) {
			lfw.write("尝试加载用于配置媒体类型的文件：" + file);
		}
		byte[] data= Tool.loadFile(file);
		if (data == null) {
			if (lfw != null) {
				lfw.write("“" + file + "”文件不存在，qhs使用缺省的媒体类型配置。");
			}
			return new MediaTypes();
		}
		try {
			return new MediaTypes(data);
		} catch (Throwable e) {
			String s= "分析“" + file + "”文件时出错：\r\n" + e.getMessage();
			if (lfw != null) {
				lfw.write(s);
			}
			// kvs is used without a null check, so callers must pass a non-null sink.
			kvs.showError(s);
			return null;
		}
	}
	
	@Override
	public Modules loadModules(LogFileWriter lfw, KeyValueSink kvs, String file) {
		if (lfw != null) {
			lfw.write("尝试加载用于配置服务模块的文件：" + file);
		}
		byte[] data= Tool.loadFile(file);
		if (data == null) {
			if (lfw != null) {
				lfw.write("“" + file + "”文件不存在。");
			}
			return new Modules();
		}
		try {
			return new Modules(data);
		} catch (Throwable e) {
			String s= "分析“" + file + "”文件时出错：\r\n" + e.getMessage();
			if (lfw != null) {
				lfw.write(s);
			}
			kvs.showError(s);
			return null;
		}
	}
	
	@Override
	public Objects loadObjects(LogFileWriter lfw, KeyValueSink kvs, String file) {
		if (lfw != null) {
			lfw.write("尝试加载用于配置全局对象、线程特定对象、连接特定对象的文件：" + file);
		}
		byte[] data= Tool.loadFile(file);
		if (data == null) {
			if (lfw != null) {
				lfw.write("“" + file + "”文件不存在。");
			}
			return new Objects();
		}
		try {
			return new Objects(data);
		} catch (Throwable e) {
			String s= "分析“" + file + "”文件时出错：\r\n" + e.getMessage();
			if (lfw != null) {
				lfw.write(s);
			}
			kvs.showError(s);
			return null;
		}
	}
	
	@Override
	public boolean checkRule(LogFileWriter lfw, KeyValueSink kvs, String file, ResourceStore rc) {
		clearCodeLocation();
		if (lfw != null) {
			lfw.write("尝试加载用于配置缺省页面文件名、头域的文件：" + file);
		}
		byte[] data= Tool.loadFile(file);
		if (data == null) {
			if (lfw != null) {
				lfw.write("“" + file + "”文件不存在。");
			}
			return true;
		}
		try {
			rc.appendData(data);
		} catch (Throwable e) {
			codeLocation= 2020;
			String s= "分析“" + file + "”文件并且创建qhs.config.URLPaths对象时出错：\r\n" + e.getMessage();
			if (lfw != null) {
				lfw.write(s);
			}
			kvs.showError(s);
			return false;
		}
		return true;
	}
	
	@Override
	public Objects.GlobalObjectClass[] loadGlobalObjectClasses(LogFileWriter lfw, Objects objs) {
		clearCodeLocation();
		Objects.GlobalObjectClass[] arr= null;
		try {
			if (lfw != null) {
				lfw.write("尝试检测全局对象类。");
			}
			try {
				arr= objs.getGlobalObjectClasses();
			} catch (Throwable e) {
				codeLocation= 5010;
				if (lfw != null) {
					lfw.write("错误：" + e.getMessage() + "。");
				}
				return null;
			}
			return arr;
		} finally {
			if (lfw != null) {
				if (arr != null && arr.length > 0) {
					lfw.write("检测到的全局对象类：");
					for (int i= 0; i < arr.length; i++) {
						Objects.GlobalObjectClass goc= arr[i];
						lfw.write(indentLevel1 + (i + 1) + "、类名：" + goc.cls.getCanonicalName() + "，id：" + goc.id);
					}
				} else if (getCodeLocation() == 0) {
					lfw.write("未检测到任何全局对象类。");
				}
			}
		}
	}
	
	@Override
	public Objects.ThreadSpecificObjectClass[] loadThreadSpecificObjectClasses(LogFileWriter lfw, Objects objs) {
		clearCodeLocation();
		Objects.ThreadSpecificObjectClass[] arr= null;
		try {
			if (lfw != null) {
				lfw.write("尝试检测线程特定对象类。");
			}
			try {
				arr= objs.getThreadSpecificObjectClasses();
			} catch (Throwable e) {
				codeLocation= 6010;
				if (lfw != null) {
					lfw.write("错误：" + e.getMessage() + "。");
				}
				return null;
			}
			return arr;
		} finally {
			if (lfw != null) {
				if (arr != null && arr.length > 0) {
					lfw.write("检测到的线程特定对象类：");
					for (int i= 0; i < arr.length; i++) {
						Objects.ThreadSpecificObjectClass toc= arr[i];
						lfw.write(indentLevel1 + (i + 1) + "、类名：" + toc.cls.getCanonicalName() + "，id：" + toc.id);
					}
				} else if (getCodeLocation() == 0) {
					lfw.write("未检测到任何线程特定对象类。");
				}
			}
		}
	}
	
	@Override
	public Objects.ConnectionSpecificObjectClass[] loadConnectionSpecificObjectClasses(LogFileWriter lfw, Objects objs) {
		clearCodeLocation();
		Objects.ConnectionSpecificObjectClass[] arr= null;
		try {
			if (lfw != null) {
				lfw.write("尝试检测连接特定对象类。");
			}
			try {
				arr= objs.getConnectionSpecificObjectClasses();
			} catch (Throwable e) {
				codeLocation= 7010;
				if (lfw != null) {
					lfw.write("错误：" + e.getMessage() + "。");
				}
				return null;
			}
			return arr;
		} finally {
			if (lfw != null) {
				if (arr != null && arr.length > 0) {
					lfw.write("检测到的连接特定对象类：");
					for (int i= 0; i < arr.length; i++) {
						Objects.ConnectionSpecificObjectClass coc= arr[i];
						lfw.write(indentLevel1 + (i + 1) + "、类名：" + coc.cls.getCanonicalName() + "，id：" + coc.id);
					}
				} else if (getCodeLocation() == 0) {
					lfw.write("未检测到任何连接特定对象类。");
				}
			}
		}
	}
}
