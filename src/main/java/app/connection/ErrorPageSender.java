/*
 * Sends an error status on an HTTP response, either through the context's error response creator
 * or as a built-in UTF-8 HTML page. sendErrorPage picks the pushed or the normal response and sets
 * the status code. It then stores the text in the shared error reason and runs SendTask through
 * the context's mutex. The task's result decides whether the built-in page is written. One
 * instance reuses its task, reason and body array, so each call overwrites what the previous call
 * left there.
 */
package app.connection;

import qhs.codec.ServiceHandler;
import qhs.interfaces.HTTPResponse2;
import qhs.interfaces.Mutex;
import qhs.interfaces.ResponseHeader;
import qhs.sys.ErrorReasonImpl;
import qhs.sys.ExceptionOutputer;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.ThreadAllContext;
import qhs.sys.outer.ErrorReason;

//将错误信息以网页的方式发送。
public class ErrorPageSender implements ServiceHandler{
	/**
	 * Reports through result: -1 when no creator is set; 0 when a creator is set but returns
	 * false, throws, or leaves the header block unsent; 1 when the header block was sent.
	 */
	private static class SendTask implements Mutex.SyncCode{
		/**
		 * Both fields are assigned by sendErrorPage before each exec and stay null until its first
		 * call.
		 */
		private ThreadAllContext context=null;
		private HTTPResponse2 response=null;
		private final ErrorReason errorReason;
		private int result=-1;
		public SendTask(ErrorReason errorReason){
			this.errorReason=errorReason;
		}
		private void logError(ThreadAllContext context,String text){
			context.debugOutputerOuter.output(
					Thread.currentThread().getId(),
					text);
		}
		@Override
		public void exec() throws Throwable {   //注意！本函数必须要在锁内执行。
			result=-1;
			if(context.errorResponseCreaterOuter.get()!=null){
				result=0;
				try{
					if(! context.errorResponseCreaterOuter.invoke(
							context.threadContextOuter,
							errorReason))  //调用响应创建器将错误信息写到context中！
					{
						return;
					}
					// Ends the response after the creator has written it, unless the creator
					// already ended it.
					if(response.isEnded()==false){
						response.finishStream();
					}
					if(response.isHeaderBlockSent())
						result=1;  //头部块已经发送，表示至少可以将内容写入到响应流中。
				}catch(java.lang.Throwable t){
					if(context.debugOutputerOuter.get()!=null){
						logError(context,
								"错误：调用错误答复创建器时抛出异常：\r\n" + 
								ExceptionOutputer.getExceptionString(t));
					}
				}
			}
		}
	}
	
	/**
	 * The escaped error text goes between the prefix and the suffix, as the page heading.
	 */
	private final byte[] htmlPrefix=toUtf8Bytes("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n</head>\r\n<body>\r\n<h1>");
	private final byte[] htmlSuffix=toUtf8Bytes("</h1>\r\n</body>\r\n</html>\r\n");
	/**
	 * Holds the prefix, the escaped text and the suffix, in that order, and is refilled on each
	 * call.
	 */
	private final byte[][] bodyParts=new byte[3][];
	private final ErrorReasonImpl reasonImpl=new ErrorReasonImpl();
	private final ErrorReason errorReason=new ErrorReason(reasonImpl);
	private final SendTask sendTask=new SendTask(errorReason);
	/**
	 * This field and the next stay null if ResponseHeaderCreater.create threw in the constructor.
	 */
	private final ResponseHeader cacheControlHeader;
	private final ResponseHeader contentTypeHeader;
	
	private static byte[] toUtf8Bytes(String text){
		try{
			return text.getBytes("utf-8");
		}catch(Exception e1){
			return null;
		}
	}
	
	//转义HTML特殊字符，使错误信息按原文显示。
	private static String escapeHtml(String text){
		// Only the four characters below are replaced, and every other character is copied
		// unchanged; for example "x&y" becomes "x&amp;y".
		StringBuilder sb=new StringBuilder(text.length());
		for(int i=0;i<text.length();i++){
			char c=text.charAt(i);
			switch(c){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public ErrorPageSender(){
		ResponseHeader _cacheControlHeader=null;
		ResponseHeader _contentTypeHeader=null;
		try{
			_cacheControlHeader=
					ResponseHeaderCreater.create(
					"cache-control",
					"no-cache, no-store",
					false);
			_contentTypeHeader=
					ResponseHeaderCreater.create(
					"content-type",
					"text/html",
					false);
		}catch(Throwable t){
			//无法创建目标答复头。
		}
		cacheControlHeader = _cacheControlHeader;
		contentTypeHeader = _contentTypeHeader;
	}

	@Override
	public boolean sendErrorPage(
			ThreadAllContext context,
			int errorCode,
			String errorText) {
		HTTPResponse2 response;
		// While a push is in progress the error goes to the pushed response; otherwise it goes to
		// the request's own response.
		if(context.threadContextOuter.isPushing()==false){
			response=context.httpResponse;
		}else{
			response=context.pushedResponse;
		}
		try{
			// A failure to set the status is ignored so that sending can still be attempted.
			response.setStatusCode(errorCode);
		}catch(Exception e1){
		}
		
		// SendTask hands this shared reason to the creator, so the text must be set before the
		// mutex runs the task.
		reasonImpl.set(errorText);
		
		sendTask.context=context;
		sendTask.response=response;
		try{
			context.mutex.exec(sendTask);   //注意，本方法可能会抛出异常。
		}catch(java.lang.Throwable t2){
			//不需要在这里输出错误信息，异常信息已经在mutex内处理结束了。
		}
		if(sendTask.result==1)
			return true;  //已经发送，返回成功。
		// Only -1 (no creator) falls through to the built-in page; 0 returns false with no
		// fallback page.
		if(sendTask.result<0){
			try{
				response.addHeader(cacheControlHeader);  //假装不抛出异常。
				response.addHeader(contentTypeHeader);  //假装不抛出异常。
				int idx=0;
				bodyParts[idx++]=htmlPrefix;
				// Escaping keeps the error text from being read as markup; for example "a<b" is
				// sent as "a&lt;b".
				bodyParts[idx++]=escapeHtml(errorText).getBytes("utf-8");
				bodyParts[idx++]=htmlSuffix;
				for(;idx<bodyParts.length;idx++)
					bodyParts[idx]=null;
				// HEAD请求（推送的请求是GET）的答复只有状态码与头域，没有页面（同RequestHandler发送文件）。
				if(context.threadContextOuter.isPushing()==false && RequestHandler.isHead(context.hpackDecoder))
					response.tryToSendHeaderBlock(true);
				else
					response.tryToSendPartOfPayloadBody(bodyParts,true);  //假装不抛出异常。
				// Success is judged by whether the header block went out, not by whether the whole
				// body was written.
				return response.isHeaderBlockSent();
			}catch(java.lang.Throwable t2){
				return false;
			}
		}
		return false;  //已经有响应创建器，但调用失败。
	}
}
