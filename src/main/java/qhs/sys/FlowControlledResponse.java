package qhs.sys;

import java.io.ByteArrayOutputStream;

import app.connection.RequestHandler;
import qhs.interfaces.HTTPResponse;

/**
 * 交给服务模块的答复：载荷体按对方的流量控制窗口分段发送（与RequestHandler发送文件相同）。
 * 第三个参数与HTTPResponseImpl相同，是结束索引（不含）。
 */
class FlowControlledResponse extends qhs.impl.outer.HTTPResponse {
	private final HTTPResponse inner;
	private final ThreadAllContext owner;

	FlowControlledResponse(HTTPResponse inner, ThreadAllContext owner) {
		super(inner);
		this.inner = inner;
		this.owner = owner;
	}

	@Override
	public void tryToSendPartOfPayloadBody(byte[] bytes, int start, int end, boolean finish) throws Exception {
		// An empty range (start >= end) also goes this way, so a finish-only call with no bytes is
		// handled by inner without waiting for a window.
		if (bytes == null || start < 0 || end > bytes.length || start >= end || inner.isEnded()) {
			inner.tryToSendPartOfPayloadBody(bytes, start, end, finish); // 由答复报告错误
			return;
		}
		// The cast requires that owner's listener is a FrameParserListenerImpl. The data goes out
		// in pieces limited by the peer's windows; this call waits for window updates and can take
		// long.
		if (!RequestHandler.sendWithinWindow((FrameParserListenerImpl) owner.frameParserListener, inner, bytes, start, end, finish)) {
			throw new Exception("不能发送数据给客户端（连接已关闭或流已被重置）。");
		}
	}

	@Override
	public void tryToSendPartOfPayloadBody(byte[] bytes, int start, int end) throws Exception {
		tryToSendPartOfPayloadBody(bytes, start, end, false);
	}

	@Override
	public void tryToSendPartOfPayloadBody(byte[] bytes, boolean finish) throws Exception {
		// A null array becomes the range 0..0, which the first overload hands to inner for its
		// error report.
		tryToSendPartOfPayloadBody(bytes, 0, bytes == null ? 0 : bytes.length, finish);
	}

	@Override
	public void tryToSendPartOfPayloadBody(byte[] bytes) throws Exception {
		tryToSendPartOfPayloadBody(bytes, false);
	}

	@Override
	public void tryToSendPartOfPayloadBody(byte[][] buffers, boolean finish) throws Exception {
		// Joins the arrays into one range so they pass through window-limited sending together;
		// null entries are skipped. Example: arrays of 3 and 5 bytes become one 8-byte send.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 0; buffers != null && i < buffers.length; i++) {
			if (buffers[i] != null) {
				all.write(buffers[i]);
			}
		}
		// Nothing to meter (all null or empty): inner handles it, for example a finish without
		// data.
		if (all.size() == 0) {
			inner.tryToSendPartOfPayloadBody(buffers, finish);
		} else {
			tryToSendPartOfPayloadBody(all.toByteArray(), finish);
		}
	}

	@Override
	public void tryToSendPartOfPayloadBody(byte[][] buffers) throws Exception {
		tryToSendPartOfPayloadBody(buffers, false);
	}
}
