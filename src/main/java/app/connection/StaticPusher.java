package app.connection;

import java.nio.charset.StandardCharsets;

import qhs.codec.Pusher;
import qhs.impl.HTTPResponseImpl;
import qhs.impl.Http2PushPromiseWriter;
import qhs.impl.ResponseDebugListenerImpl;
import qhs.impl.RequestURIImpl;
import qhs.interfaces.HTTPResponse2;
import qhs.interfaces.RequestHeader;
import qhs.sys.ConnectionContext;
import qhs.sys.ConnectionState;
import qhs.sys.ExceptionOutputer;
import qhs.sys.FrameParserListenerImpl;
import qhs.sys.PushResult;
import qhs.sys.ThreadAllContext;

/**
 * 服务器推送（ThreadContext.push调用）：发送PUSH_PROMISE，然后在推送的答复上答复被推送的路径
 * （静态文件或服务模块）。推送的流编号由连接的IdCounter给出。
 */
public class StaticPusher implements Pusher {
	private static final byte[] GET = "GET".getBytes(StandardCharsets.ISO_8859_1);
	/** 调试输出器：PUSH_PROMISE帧与推送的请求头域。 */
	private final HeaderFrameLogger frameLogger = new HeaderFrameLogger();
	/** 调试输出器：推送的答复（与主答复分开记录）。 */
	private final ResponseDebugListenerImpl pushedListener = new ResponseDebugListenerImpl();
	/** 推送期间服务模块读取的请求URI（被推送的路径）。 */
	private RequestURIImpl pushedURI;

	public StaticPusher() {
	}

	@Override
	public PushResult push(ThreadAllContext tac, byte[] url) {
		RequestHandler handler = (RequestHandler) tac.requestHandler;
		FrameParserListenerImpl listener = (FrameParserListenerImpl) tac.frameParserListener;
		ConnectionState st = listener.getConnectionState();
		ConnectionContext cc = tac.getConnectionContext();
		if (st == null || cc == null || st.closed) {
			return PushResult.CLOSED_CONNECTION;
		}
		// Refused if the peer disabled push, no more peer streams are allowed, or the rewriter
		// forbade pushing.
		if (!st.pushEnabled || !st.peerStreamsAllowed || !handler.isPushAllowed()) {
			return PushResult.NO_PUSHING_2;
		}
		HTTPResponseImpl main = (HTTPResponseImpl) tac.httpResponse;
		if (main.isEnded()) {
			return PushResult.UNKNOWN_ERROR; // 关联的流已结束，不能再承诺推送。
		}
		HpackDecoder decoder = tac.hpackDecoder;
		RequestHeader authority = decoder.findAuthorityHeader();
		byte[] authorityBytes = authority == null ? null : authority.getValue();
		byte[] scheme = RequestHandler.headerValue(decoder, ":scheme");
		// 推送的:path必须是以“/”开始的路径（origin-form）。
		if (url == null || url.length == 0 || url[0] != '/' || url.length > Http2PushPromiseWriter.URL_MAX_LENGTH
				|| !tac.uriParser_push.parse(scheme, authorityBytes, url)) {
			return PushResult.INVALID_URL;
		}
		// The promised stream ID is the connection counter's current count.
		int promised = st.pushIds.getCount();
		Http2PushPromiseWriter writer = tac.pushPromiseWriter;
		boolean dbg = tac.debugOutputerOuter != null && tac.debugOutputerOuter.get() != null;
		long tid = Thread.currentThread().getId();
		if (dbg) {
			frameLogger.setup(tac.debugStringCreater, tac.debugOutputerOuter);
			pushedListener.setup(tac.debugStringCreater, tac.debugOutputerOuter);
		}
		writer.setDebugListener(dbg ? frameLogger : null);
		try {
			// The promise is sent on the main stream and encoded with the response dynamic table,
			// so its order against the main response headers matters.
			writer.setup(cc.getSocket(), cc.responseDynamicTable, cc.stats, main.getStreamIdentifier(), promised, cc.peerMaxFrameSize);
			writer.setPushEnabled(true);
			writer.setMethod(GET);
			writer.setPath(url);
			if (authorityBytes != null && authorityBytes.length > 0) {
				writer.setAuthority(authorityBytes, 0, authorityBytes.length);
			}
			writer.write();
		} catch (Throwable t) {
			// A failed promise write leaves the connection state unknown, so the connection is
			// closed.
			listener.closeConnection();
			return PushResult.SOCKET_ERROR;
		}
		if (dbg) {
			tac.debugOutputerOuter.outputRequest(tid, RequestHandler.headerLines(frameLogger.getHeaderNames(), frameLogger.getHeaderValues()));
		}
		HTTPResponse2 pushed = tac.pushedResponse;
		pushed.startStream(cc.getSocket(), cc.responseDynamicTable, cc.stats, promised, cc.peerMaxFrameSize);
		pushed.clearHeaders();
		pushed.setDebugListener(dbg ? pushedListener : null);
		// startSending moves flow control to the promised stream; the main stream's state is
		// restored in finally.
		int savedStream = st.sendingStream;
		long savedWindow = st.streamWindow;
		listener.startSending(promised);
		// Created once and reused; it reads from uriParser_push, which holds the pushed path.
		if (pushedURI == null) {
			pushedURI = new RequestURIImpl(tac.uriParser_push);
		}
		// 被推送的请求没有载荷体；推送之后恢复主请求。
		byte[] payload = tac.httpRequest.getPayload();
		int payloadLength = tac.httpRequest.getPayloadBodyLength();
		// Length 0 gives the pushed request no body while keeping the main payload array for the
		// restore.
		tac.httpRequest.init(decoder, pushedURI, payload, 0);
		try {
			// Served as a GET: getOrHead true, head false.
			handler.serveResource(tac, pushed, tac.uriParser_push, tac.uriParser_push.getPath(false), true, false);
		} catch (Throwable t) {
			if (tac.debugOutputerOuter != null && tac.debugOutputerOuter.get() != null) {
				tac.debugOutputerOuter.output(Thread.currentThread().getId(), "错误：推送时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(t));
			}
			// Only the pushed stream is reset, and only if it is still open.
			if (!st.closed && !pushed.isEnded()) {
				listener.sendRstStream(promised, 0x2);
			}
			return st.closed ? PushResult.CLOSED_CONNECTION : PushResult.THROWED_EXCEPTION;
		} finally {
			// The main request's URI and payload are restored even when serving the push throws.
			tac.httpRequest.init(decoder, tac.requestURI, payload, payloadLength);
			if (dbg && pushed.isEnded()) {
				tac.debugOutputerOuter.outputResponse(tid, RequestHandler.headerLines(pushedListener.getHeaderNames(), pushedListener.getHeaderValues()));
			}
			st.sendingStream = savedStream;
			st.streamWindow = savedWindow;
			// Cleared so a reset of the pushed stream does not stop the main response.
			st.sendingStreamReset = false;
		}
		return st.closed ? PushResult.CLOSED_CONNECTION : PushResult.OK;
	}

	@Override
	public void finish() {
	}
}
