package qhs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qhs.TestSupport.decoder;
import static qhs.TestSupport.table;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.connection.HpackDecoder;
import app.connection.StaticTable;
import qhs.TestSupport;
import qhs.connection.DynamicTable;
import qhs.interfaces.Socket;

/**
 * 推送请求与答复共用连接的编码动态表；对端按帧顺序解码。
 */
public class Http2PushPromiseWriterTest {

	/** 头域块：PUSH_PROMISE（去掉4字节的承诺流id）或HEADERS，加上其后的CONTINUATION。 */
	private static byte[] headerBlock(byte[] frames, int firstType) {
		// Each frame starts with a 9-byte header: a 24-bit length, then the type at byte 3. Type 5
		// (PUSH_PROMISE) carries the 4-byte promised stream id ahead of its header block, which is
		// skipped. Type 9 is CONTINUATION.
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		int p = 0;
		boolean first = true;
		while (p < frames.length) {
			int length = (frames[p] & 0xFF) << 16 | (frames[p + 1] & 0xFF) << 8 | (frames[p + 2] & 0xFF);
			int type = frames[p + 3];
			// Only the first frame may have firstType; every later frame must be CONTINUATION.
			assertEquals(first ? firstType : 9, type);
			int skip = type == 5 ? 4 : 0;
			block.write(frames, p + 9 + skip, length - skip);
			p += 9 + length;
			first = false;
		}
		return block.toByteArray();
	}

	private static String str(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static void decodePush(HpackDecoder decoder, byte[] frames, String authority) {
		// 头域块装得下：只有一个PUSH_PROMISE帧，没有CONTINUATION。
		assertEquals(frames.length, 9 + ((frames[1] & 0xFF) << 8 | (frames[2] & 0xFF)));
		boolean decoded = decoder.decode(headerBlock(frames, 5));
		assertTrue("error " + decoder.getErrorCode(), decoded);
		assertEquals(4, decoder.getHeaderCount());
		String[] expected = {":method", "GET", ":authority", authority, ":scheme", "http", ":path", "/a.css"};
		for (int k = 0; k < 4; k++) {
			assertEquals(expected[2 * k], str(decoder.getHeader(k).getName()));
			assertEquals(expected[2 * k + 1], str(decoder.getHeader(k).getValue()));
		}
	}

	@Test
	public void pushPromisesAndResponsesShareTheEncoderTable() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		Socket socket = TestSupport.socketInto(sink);
		DynamicTable encoderTable = table(4096);
		HpackDecoder decoder = decoder(table(4096));
		ConnectionStatistics stats = new ConnectionStatistics();
		StaticTable staticTable = new StaticTable();
		Http2PushPromiseWriter push = new Http2PushPromiseWriter(staticTable, ByteBuffer.allocate(4096), true);
		HTTPResponseImpl response = new HTTPResponseImpl(staticTable, ByteBuffer.allocate(4096), true);
		byte[] authority = "a.b".getBytes();

		// 对方把表缩到60字节：一个条目（:authority a.b，45字节）即可填满。
		encoderTable.setCapacity(60);
		stats.setPendingLength(60);
		// Over three rounds, each push inserts :authority and each response evicts it again. The
		// decoder keeps up only if it decodes the frames in the order they were written.
		for (int round = 0; round < 3; round++) {
			// Associated stream 1; the promised ids are 2, 4 and 6, and each response is then sent
			// on that promised stream.
			push.setup(socket, encoderTable, stats, 1, 2 + 2 * round, 16384);
			push.setMethod("GET".getBytes());
			push.setAuthority(authority, 0, authority.length);
			push.setPath("/a.css".getBytes());
			sink.reset();
			push.write();
			assertTrue(push.isSent());
			decodePush(decoder, sink.toByteArray(), "a.b");

			// 答复插入server头域，淘汰:authority。
			response.startStream(socket, encoderTable, stats, 2 + 2 * round, 16384);
			sink.reset();
			response.tryToSendHeaderBlock(true);
			boolean decoded = decoder.decode(headerBlock(sink.toByteArray(), 1));
			assertTrue("error " + decoder.getErrorCode(), decoded);
			// Index 1 of the decoded response is expected to hold the server field value.
			assertEquals("qhs/3.0", str(decoder.getHeader(1).getValue()));
		}
	}
}
