package app.connection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import qhs.codec.PacketHandler;
import qhs.impl.ResponseDebugListenerImpl;
import qhs.interfaces.File;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.HTTPResponse2;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.ResponseHeader;
import qhs.interfaces.ServiceModule;
import qhs.interfaces.URIParser;
import qhs.sys.ConnectionContext;
import qhs.sys.ConnectionState;
import qhs.sys.ExceptionOutputer;
import qhs.sys.FrameParserListenerImpl;
import qhs.sys.RewriteResult;
import qhs.sys.ThreadAllContext;

/**
 * http请求处理器（每个http处理线程一个）。<br>
 * 解码一个完整请求的头域块，经URL重写器后，交给路径与其ID相同的服务模块，
 * 否则发送文档根目录下的静态文件。错误以ErrorPageSender的页面答复。<br>
 * handle的返回值：STATUS_0正常；STATUS_1连接不可再用（应关闭）；
 * STATUS_2头域块解码失败（COMPRESSION_ERROR）；STATUS_3应通知对方后关闭连接。
 */
public class RequestHandler implements PacketHandler {
	/** 一次从文件读取并发送的最大字节数。 */
	private static final int BODY_BUFFER_SIZE = 65536;

	/**
	 * bodyBuffer wraps body, so bytes read into bodyBuffer are the bytes sendWithinWindow sends
	 * from body.
	 */
	private final byte[] body = new byte[BODY_BUFFER_SIZE];
	private final ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
	/**
	 * Holds rendered ETag and content-type values for comparison and checks.
	 */
	private final byte[] scratch = new byte[8192];
	private final EntityTagMatcher entityTagMatcher = new EntityTagMatcher();
	private final ResponseDebugListenerImpl debugListener = new ResponseDebugListenerImpl();
	private long timestamp = 0;
	/** 当前请求是否允许服务器推送（URL重写器可以禁止）。 */
	private boolean pushAllowed = true;

	public RequestHandler() {
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void reset() {
		// Restores the default, so a NO_PUSHING rewrite result only affects the request it came
		// with.
		pushAllowed = true;
	}

	public boolean isPushAllowed() {
		return pushAllowed;
	}

	private static boolean debugging(ThreadAllContext tac) {
		return tac.debugOutputerOuter != null && tac.debugOutputerOuter.get() != null;
	}

	private static void debug(ThreadAllContext tac, String text) {
		if (debugging(tac)) {
			tac.debugOutputerOuter.output(Thread.currentThread().getId(), text);
		}
	}

	/** 调试输出的头域列表：每个头域一行“名称: 值”。 */
	static String headerLines(String[] names, String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			sb.append(names[i]).append(": ").append(values[i]).append("\r\n");
		}
		return sb.toString();
	}

	@Override
	public int handle(ThreadAllContext tac, CodecState state) {
		timestamp = System.currentTimeMillis();
		reset();
		ConnectionContext cc = tac.getConnectionContext();
		HpackDecoder decoder = tac.hpackDecoder;
		// The request dynamic table belongs to the connection; binding it before decoding keeps
		// HPACK state across requests.
		decoder.setDynamicTable(cc.requestDynamicTable);
		// On a decode failure nothing has been started on the stream yet.
		if (!decoder.decodeRange(state.getFirstBuffer(), 0, state.getCount())) {
			debug(tac, "错误：解码请求头域块时出错：" + decoder.getErrorString(decoder.getErrorCode()));
			return Status.STATUS_2;
		}
		if (debugging(tac)) {
			String[] names = new String[decoder.getHeaderCount()];
			String[] values = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				RequestHeader h = decoder.getHeader(i);
				names[i] = new String(h.getName(), StandardCharsets.UTF_8);
				values[i] = new String(h.getValue(), StandardCharsets.UTF_8);
			}
			long tid = Thread.currentThread().getId();
			tac.debugOutputerOuter.outputRequest(tid, headerLines(names, values));
			tac.debugOutputerOuter.outputRequestDynamicTableState(tid, tac.debugStringCreater.getDynamicTableDebugString(cc.requestDynamicTable));
		}
		if (state.getState() == 2) {
			return Status.STATUS_0; // 流已被对方重置：只解码（保持动态表同步），不答复。
		}
		HTTPResponse2 response = tac.httpResponse;
		// Binds the response to this stream's socket, position and tables before any error page
		// can be sent.
		response.startStream(cc.getSocket(), cc.responseDynamicTable, cc.stats, state.getPosition(), cc.peerMaxFrameSize);
		response.clearHeaders();
		tac.setPushing(false);
		if (debugging(tac)) {
			debugListener.setup(tac.debugStringCreater, tac.debugOutputerOuter);
			response.setDebugListener(debugListener);
		} else {
			response.setDebugListener(null);
		}
		// Set before serving so modules and error pages see this request's URI and payload.
		tac.httpRequest.init(decoder, tac.requestURI, state.getSecondBuffer(), state.getLimit());
		int result;
		try {
			// State 3 answers 413 but keeps the connection usable.
			if (state.getState() == 3) {
				error(tac, response, 413, "请求的载荷体太大。");
				result = Status.STATUS_0;
			} else {
				result = serve(tac, response);
			}
		} catch (Throwable t) {
			debug(tac, "错误：处理http请求时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(t));
			result = abort(tac, response);
		}
		// Response headers are logged only when the response actually finished.
		if (debugging(tac) && response.isEnded()) {
			long tid = Thread.currentThread().getId();
			tac.debugOutputerOuter.outputResponse(tid, headerLines(debugListener.getHeaderNames(), debugListener.getHeaderValues()));
			tac.debugOutputerOuter.outputResponseDynamicTableState(tid, tac.debugStringCreater.getDynamicTableDebugString(cc.responseDynamicTable));
		}
		return result;
	}

	/**
	 * 答复出错之后：尚未结束的流以RST_STREAM结束；连接已关闭时返回STATUS_1。
	 */
	private int abort(ThreadAllContext tac, HTTPResponse2 response) {
		FrameParserListenerImpl listener = (FrameParserListenerImpl) tac.frameParserListener;
		ConnectionState st = listener.getConnectionState();
		if (st.closed) {
			return Status.STATUS_1;
		}
		if (!response.isEnded()) {
			// Error code 0x2 is INTERNAL_ERROR; a failed reset means the connection can no longer
			// be used.
			if (!listener.sendRstStream(st.sendingStream, 0x2)) {
				return Status.STATUS_1;
			}
		}
		return Status.STATUS_0;
	}

	/**
	 * 以错误页面答复（ErrorPageSender，或配置的错误答复创建器）。
	 */
	static void error(ThreadAllContext tac, HTTPResponse2 response, int code, String text) throws Exception {
		// An ended stream cannot carry an error page, so nothing is sent.
		if (response.isEnded()) {
			return;
		}
		// Drops headers a failed handler may have added before the error page is built.
		response.clearHeaders();
		tac.errorPageSender.sendErrorPage(tac, code, text);
		if (!response.isEnded()) {
			response.finishStream();
		}
	}

	/** 请求是否为HEAD（答复没有载荷体）。 */
	static boolean isHead(HpackDecoder decoder) {
		// Byte-exact and case-sensitive: a method of "head" does not match.
		return java.util.Arrays.equals(headerValue(decoder, ":method"), "HEAD".getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Returns the value of the first header with exactly this name, or null if none.
	 */
	static byte[] headerValue(HpackDecoder decoder, String name) {
		byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < decoder.getHeaderCount(); i++) {
			RequestHeader h = decoder.getHeader(i);
			if (java.util.Arrays.equals(n, h.getName())) {
				return h.getValue();
			}
		}
		return null;
	}

	private int serve(ThreadAllContext tac, HTTPResponse2 response) throws Throwable {
		HpackDecoder decoder = tac.hpackDecoder;
		RequestHeader pathHeader = decoder.findPathHeader();
		RequestHeader authorityHeader = decoder.findAuthorityHeader();
		byte[] path = pathHeader == null ? null : pathHeader.getValue();
		// A missing or empty :path, or a URI the parser rejects, is answered with 400.
		if (path == null || path.length == 0
				|| !tac.uriParser.parse(headerValue(decoder, ":scheme"), authorityHeader == null ? null : authorityHeader.getValue(), path)) {
			error(tac, response, 400, "无效的请求URI。");
			return Status.STATUS_0;
		}
		// URL重写器：决定答复的方式。
		if (tac.urlRewriterOuter.get() != null) {
			RewriteResult rr;
			try {
				// A rewriter exception is answered with 500; the connection stays open.
				rr = tac.urlRewriterOuter.rewrite(tac.threadContextOuter, tac.uriParserOuter);
			} catch (Throwable t) {
				debug(tac, "错误：调用URL重写器时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(t));
				error(tac, response, 500, "服务器内部错误。");
				return Status.STATUS_0;
			}
			// STATUS_3 tells the caller to notify the peer and close the connection.
			if (rr == RewriteResult.CLOSE_CONNECTION) {
				return Status.STATUS_3;
			}
			if (rr == RewriteResult.TEMPERARY_REDIRECTED_URL || rr == RewriteResult.PERMANENT_REDIRECTED_URL) {
				// Permanent maps to 301 and temporary to 302; Location is the rewritten URI.
				redirect(tac, response, rr == RewriteResult.PERMANENT_REDIRECTED_URL ? 301 : 302, tac.uriParser.getURI());
				return Status.STATUS_0;
			}
			if (rr == RewriteResult.NO_PUSHING) {
				pushAllowed = false;
			}
		}
		byte[] decodedPath = tac.uriParser.getPath(false);
		boolean head = isHead(decoder);
		// Only static files require GET or HEAD; service modules receive every method.
		return serveResource(tac, response, tac.uriParser, decodedPath, decoder.isGet() || head, head);
	}

	/**
	 * 答复一个路径：路径与服务模块ID相同时交给该模块，否则发送静态文件。推送的答复也经过这里。
	 */
	int serveResource(ThreadAllContext tac, HTTPResponse2 response, URIParser parser, byte[] decodedPath, boolean getOrHead, boolean head) throws Throwable {
		String path = new String(decodedPath, StandardCharsets.UTF_8);
		ServiceModule module = tac.serviceModulePool == null ? null : tac.serviceModulePool.get(path);
		if (module != null) {
			String failure = "服务模块没有完成http答复。";
			try {
				module.invoke(tac.threadContextOuter);
			} catch (Throwable t) {
				debug(tac, "错误：服务模块“" + path + "”抛出异常：\r\n" + ExceptionOutputer.getExceptionString(t));
				// If the connection closed while the module ran, no answer is attempted.
				if (((FrameParserListenerImpl) tac.frameParserListener).getConnectionState().closed) {
					return Status.STATUS_1;
				}
				failure = "服务模块抛出异常。";
			}
			// 模块没有结束答复：头域块尚未发送时答复500页面，否则结束流。
			if (!response.isEnded()) {
				if (!response.isHeaderBlockSent()) {
					error(tac, response, 500, failure);
				} else {
					response.finishStream();
				}
			}
			return Status.STATUS_0;
		}
		if (!getOrHead) {
			error(tac, response, 405, "不支持的请求方法。");
			return Status.STATUS_0;
		}
		return serveFile(tac, response, decodedPath, head);
	}

	private void redirect(ThreadAllContext tac, HTTPResponse2 response, int code, byte[] location) throws Exception {
		response.clearHeaders();
		response.setStatusCode(code);
		tac.header_location.setup(location);
		response.addHeader(tac.header_location);
		tac.header_date.setup(System.currentTimeMillis());
		response.addHeader(tac.header_date);
		response.tryToSendHeaderBlock(true);
	}

	private int serveFile(ThreadAllContext tac, HTTPResponse2 response, byte[] decodedPath, boolean head) throws Throwable {
		// check, reduce and convert rewrite the bytes in place, so they work on a copy of the
		// parser's path.
		byte[] p = new byte[decodedPath.length];
		System.arraycopy(decodedPath, 0, p, 0, p.length);
		int len = p.length;
		// reduce returns the new length, negative on failure; check runs first and short-circuits.
		if (!tac.pathConverter.check(p, len) || (len = tac.pathConverter.reduce(p, len)) < 0) {
			error(tac, response, 400, "无效的请求路径：" + tac.pathConverter.getErrorCodeString());
			return Status.STATUS_0;
		}
		String vpath = new String(p, 0, len, StandardCharsets.UTF_8);
		ResponseMessage entry = (ResponseMessage) tac.responseMessage;
		if (vpath.endsWith("/")) {
			// 目录：URLPaths为该目录配置的缺省页面，否则Base的缺省页面。
			String page = null;
			entry.reset();
			if (tac.resourceStore != null && tac.resourceStore.openEntry(vpath, entry)) {
				byte[] name = entry.getHeaderBytes();
				if (name != null && name.length > 0) {
					page = new String(name, StandardCharsets.UTF_8);
				}
			}
			if (page == null) {
				page = tac.base.getDefaultPage();
			}
			// Example: "/docs/" with default page "index.html" becomes "/docs/index.html".
			vpath = vpath + page;
		}
		byte[] vbytes = vpath.getBytes(StandardCharsets.UTF_8);
		// Only the copy is converted, so vbytes stays the virtual path used for the content type.
		byte[] real = vbytes.clone();
		tac.pathConverter.convert(real, real.length);
		String fullPath = tac.documentRoot + new String(real, StandardCharsets.UTF_8);
		// A directory named without a trailing slash is redirected: "/docs" becomes "/docs/".
		if (new java.io.File(fullPath).isDirectory()) {
			redirect(tac, response, 301, (vpath + "/").getBytes(StandardCharsets.UTF_8));
			return Status.STATUS_0;
		}
		File file = tac.fileRetriever.retrieve(fullPath);
		if (file == null) {
			error(tac, response, 404, "找不到请求的资源：" + vpath);
			return Status.STATUS_0;
		}
		// The file is closed on every path, including exceptions from sending.
		try {
			return sendFile(tac, response, file, vpath, vbytes, head);
		} finally {
			file.close();
		}
	}

	private int sendFile(ThreadAllContext tac, HTTPResponse2 response, File file, String vpath, byte[] vbytes, boolean head) throws Throwable {
		HpackDecoder decoder = tac.hpackDecoder;
		long size = file.size();
		long lastModified = file.lastModified();
		// Set up before the If-None-Match check because a 304 answer reuses date, ETag and
		// Last-Modified.
		tac.header_date.setup(System.currentTimeMillis());
		tac.header_etag.setup(lastModified, size);
		tac.header_last_modified.setup(lastModified);
		tac.header_content_type.setup(vbytes, 0, vbytes.length);

		// If-None-Match：与本文件的实体标签相符时答复304。
		RequestHeader ifNoneMatch = decoder.findIfNoneMatchHeader();
		if (ifNoneMatch != null) {
			int tagEnd = tac.header_etag.getValue(scratch, 0);
			byte[] value = ifNoneMatch.getValue();
			boolean matched = new String(value, StandardCharsets.ISO_8859_1).trim().equals("*");
			if (!matched && value.length > 0) {
				// 标签比较的是引号之间的字节。
				entityTagMatcher.readTag(scratch, 1, tagEnd - 2);
				// Matches only if the whole header parses without error and one of its tags equals
				// this file's.
				matched = entityTagMatcher.parse(value, 0, value.length) == 0 && entityTagMatcher.foundEntityTag();
			}
			if (matched) {
				// A 304 ends the stream with headers only, before Range or configured headers are
				// looked at.
				response.setStatusCode(304);
				response.addHeader(tac.header_date);
				response.addHeader(tac.header_etag);
				response.addHeader(tac.header_last_modified);
				response.tryToSendHeaderBlock(true);
				return Status.STATUS_0;
			}
		}

		// Range：只支持单个范围，无效或不能满足的范围被忽略（发送整个文件）。
		long start = 0;
		long count = size;
		RequestHeader range = decoder.findRangeHeader();
		if (range != null) {
			long[] r = parseRange(new String(range.getValue(), StandardCharsets.ISO_8859_1), size);
			if (r != null) {
				start = r[0];
				// The range is inclusive: "bytes=0-99" gives start 0 and count 100.
				count = r[1] - r[0] + 1;
				response.setStatusCode(206);
				tac.header_content_range.setup(r[0], r[1], size);
				response.addHeader(tac.header_content_range);
			}
		}
		response.addHeader(tac.header_date);
		response.addHeader(tac.header_last_modified);
		response.addHeader(tac.header_etag);
		// The content type header is added only when it renders a non-empty value.
		if (tac.header_content_type.getValue(scratch, 0) > 0) {
			response.addHeader(tac.header_content_type);
		}
		// URLPaths为该路径配置的头域。
		ResponseMessage entry = (ResponseMessage) tac.responseMessage;
		entry.reset();
		if (tac.resourceStore != null && tac.resourceStore.openEntry(vpath, entry)) {
			ResponseHeader[] headers = entry.getHeaders();
			if (headers != null) {
				for (ResponseHeader h : headers) {
					if (h != null) {
						response.addHeader(h);
					}
				}
			}
		}
		// count is 0 only for an empty file, since parseRange rejects size 0; the headers then end
		// the stream.
		if (head || count == 0) {
			response.tryToSendHeaderBlock(true);
			return Status.STATUS_0;
		}
		// false keeps the stream open for the DATA frames that follow.
		response.tryToSendHeaderBlock(false);
		return sendBody(tac, response, file, start, count);
	}

	/**
	 * 按对方的流量控制窗口分段发送文件内容。
	 */
	private int sendBody(ThreadAllContext tac, HTTPResponse2 response, File file, long start, long count) throws Throwable {
		FrameParserListenerImpl listener = (FrameParserListenerImpl) tac.frameParserListener;
		file.seek(start);
		long remaining = count;
		while (remaining > 0) {
			bodyBuffer.clear();
			// Each read is capped at 64 KiB and at what remains, so the cast to int cannot
			// overflow.
			bodyBuffer.limit((int) Math.min(body.length, remaining));
			int n = file.read(bodyBuffer);
			// A file shorter than expected aborts the stream instead of sending a truncated body
			// as complete.
			if (n <= 0) {
				debug(tac, "错误：读取文件时出错。");
				return abort(tac, response);
			}
			// last is true only for the chunk that finishes the range, so only it ends the stream.
			if (!sendWithinWindow(listener, response, body, 0, n, remaining == n)) {
				// A reset stream or timeout keeps the connection usable; only a closed connection
				// returns STATUS_1.
				return listener.getConnectionState().closed ? Status.STATUS_1 : Status.STATUS_0;
			}
			remaining -= n;
		}
		return Status.STATUS_0;
	}

	/**
	 * 按对方的流量控制窗口（连接级与流级）分段发送bytes[start, end)；last为true时最后一段结束流。
	 * 服务模块的答复（ThreadAllContext）也经过这里。
	 * @return 连接已关闭、流已被重置或超时（不能再发送）时返回false
	 */
	public static boolean sendWithinWindow(FrameParserListenerImpl listener, HTTPResponse response, byte[] bytes, int start, int end, boolean last) throws Exception {
		while (start < end) {
			int window = listener.awaitWindow();
			if (window < 0) {
				return false;
			}
			// Each piece is limited by the current window: 5000 bytes with a window of 1000 go out
			// in 1000-byte pieces.
			int n = Math.min(window, end - start);
			// Only the piece that reaches end carries the end-of-stream flag when last is set.
			response.tryToSendPartOfPayloadBody(bytes, start, start + n, last && start + n == end);
			// The window is reduced only after the piece is handed to the response.
			listener.consumeWindow(n);
			start += n;
		}
		return true;
	}

	/**
	 * 分析“bytes=first-last”、“bytes=first-”或“bytes=-suffix”形式的单个范围。
	 * @return {first, last}；无效或不能满足时返回null
	 */
	static long[] parseRange(String value, long size) {
		value = value.trim();
		// Multiple ranges and empty files are ignored, so the whole file is sent.
		if (!value.startsWith("bytes=") || value.indexOf(',') >= 0 || size <= 0) {
			return null;
		}
		String spec = value.substring(6).trim();
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return null;
		}
		try {
			String a = spec.substring(0, dash).trim();
			String b = spec.substring(dash + 1).trim();
			long first, last;
			if (a.isEmpty()) {
				long suffix = Long.parseLong(b);
				if (suffix <= 0) return null;
				// A suffix longer than the file clamps: size 500 with "bytes=-1000" gives {0,
				// 499}.
				first = Math.max(0, size - suffix);
				last = size - 1;
			} else {
				first = Long.parseLong(a);
				// size 500: "bytes=100-" and "bytes=100-999" both give {100, 499}.
				last = b.isEmpty() ? size - 1 : Math.min(Long.parseLong(b), size - 1);
			}
			// size 500: "bytes=500-" and "bytes=20-10" are rejected.
			if (first < 0 || first > last || first >= size) {
				return null;
			}
			return new long[] { first, last };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
