/*
 * Collects header name and value pairs in two parallel arrays, and logs outgoing PUSH_PROMISE and
 * CONTINUATION frames. It turns each frame's flags into a debug string and sends that string to
 * the debug outputer with the current thread id. setup must be called before any logging, since
 * both helpers start as null; it also clears the collected headers so the object can be reused.
 */
package app.connection;

import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.FrameLogger;

/**
 * （默认）头帧日志记录器
 */
public class HeaderFrameLogger implements FrameLogger {
	
	/**
	 * Parallel to headerValues: index i in both arrays belongs to the same header, and a duplicate
	 * name is stored again rather than merged.
	 */
	private String[] headerNames = new String[0];
	private String[] headerValues = new String[0];

	@Override
	public void addHeader(String name, String value) {
		// Each add allocates arrays one element longer and copies the old entries, so adding n
		// headers costs copying work that grows with n squared.
		String[] newHeaderNames = new String[headerNames.length + 1];
		System.arraycopy(headerNames,0,newHeaderNames,0,headerNames.length);
		newHeaderNames[newHeaderNames.length - 1] = name;
		headerNames = newHeaderNames;
		String[] newHeaderValues = new String[headerValues.length + 1];
		System.arraycopy(headerValues,0,newHeaderValues,0,headerValues.length);
		newHeaderValues[newHeaderValues.length - 1] = value;
		headerValues = newHeaderValues;
	}

	@Override
	public void logPushPromiseFrame(int streamIdentifier,int promisedStreamIdentifier,boolean endHeaders,int length) {
		// Flags start empty; with endHeaders true the value becomes 0x4.
		int flags = 0x0;
		
		if(endHeaders) {
			flags |= 0x4;
		}
		
		String debugStringLog = debugStringCreater.createPUSH_PROMISEFrameDebugString(flags,streamIdentifier,promisedStreamIdentifier,length);
		
		debugOutputer.outputSendingFrame(Thread.currentThread().getId(),debugStringLog);
	}

	@Override
	public void logContinuationFrame(int streamIdentifier,boolean endHeaders,boolean endStream,int length) {
		// Both bits can be set: endHeaders and endStream together give 0x4 | 0x1 = 0x5.
		int flags = 0x0;
		
		if(endHeaders) {
			flags |= 0x4;
		}
		
		if(endStream) {
			flags |= 0x1;
		}
		
		String debugStringLog = debugStringCreater.createCONTINUATIONFrameDebugString(flags,streamIdentifier,length);
		
		debugOutputer.outputSendingFrame(Thread.currentThread().getId(),debugStringLog);
	}
	
	/**
	 * 获取所有头域名
	 * @return 所有头域名
	 */
	public String[] getHeaderNames() {
		// Returns a copy, so callers cannot change the stored names.
		return headerNames.clone();
	}
	
	/**
	 * 获取所有头域内容
	 * 与头域名一一对应
	 * @return 所有头域内容
	 */
	public String[] getHeaderValues() {
		return headerValues.clone();
	}
	
	/**
	 * 设置本对象
	 * @param debugStringCreater 调试字符串创建器，不能为null
	 * @param debugOutputer 调试输出器，不能为null
	 */
	public void setup(DebugStringCreater debugStringCreater,DebugOutputer debugOutputer) {
		headerNames = new String[0];
		headerValues = new String[0];
		this.debugStringCreater = debugStringCreater;
		this.debugOutputer = debugOutputer;
	}
	
	private DebugStringCreater debugStringCreater = null;
	private DebugOutputer debugOutputer = null;
}
