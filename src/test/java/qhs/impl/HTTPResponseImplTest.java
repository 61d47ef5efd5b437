package qhs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qhs.TestSupport.decoder;
import static qhs.TestSupport.table;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.connection.HpackDecoder;
import app.connection.StaticTable;
import qhs.TestSupport;
import qhs.connection.DynamicTable;
import qhs.interfaces.ResponseHeader;
import qhs.interfaces.Socket;

/**
 * HTTPResponseImpl写出的头域块，由HpackDecoder在对端的动态表上解码回来。
 */
public class HTTPResponseImplTest {

	/** 取出HEADERS与CONTINUATION帧中的头域块，并检查帧头。 */
	private static byte[] headerBlock(byte[] frames, int streamId) {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		int p = 0;
		boolean first = true;
		while (p < frames.length) {
			// HTTP/2 frame header of 9 bytes: a 24-bit length, then type, flags and a 4-byte
			// stream id.
			int length = (frames[p] & 0xFF) << 16 | (frames[p + 1] & 0xFF) << 8 | (frames[p + 2] & 0xFF);
			int type = frames[p + 3];
			int flags = frames[p + 4];
			int id = ByteBuffer.wrap(frames, p + 5, 4).getInt();
			// The first frame must be HEADERS (1); any later ones must be CONTINUATION (9).
			assertEquals(first ? 1 : 9, type);
			assertEquals(streamId, id);
			block.write(frames, p + 9, length);
			p += 9 + length;
			first = false;
			// 最后一帧带END_HEADERS与END_STREAM
			assertEquals(p >= frames.length ? 5 : 0, flags);
		}
		return block.toByteArray();
	}

	@Test
	public void manyResponsesDecodeOnOnePairOfTables() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		Socket socket = TestSupport.socketInto(sink);
		// Separate tables stand for the two peers. Their sizes must match after every response if
		// the encoder and decoder stay in step.
		DynamicTable encoderTable = table(4096);
		DynamicTable decoderTable = table(4096);
		ConnectionStatistics stats = new ConnectionStatistics();
		StaticTable staticTable = new StaticTable();
		// 同一线程的两个答复对象共用连接的动态表，一个用哈夫曼编码，一个不用。
		HTTPResponseImpl[] responses = {
			new HTTPResponseImpl(staticTable, ByteBuffer.allocate(4096), true),
			new HTTPResponseImpl(staticTable, ByteBuffer.allocate(4096), false)
		};
		HpackDecoder decoder = decoder(decoderTable);
		int[] statuses = {200, 404, 304, 201, 500, 299};
		ResponseHeader_date_Impl date = new ResponseHeader_date_Impl();

		// 200 responses, enough for the dynamic table to evict entries. Capacity shrinks to 60 at
		// i%20==10 and returns to 4096 at i%20==15. The pending length in stats tells the encoder
		// to signal the change, and it is negative once sent.
		for (int i = 0; i < 200; i++) {
			// 对方的SETTINGS_HEADER_TABLE_SIZE改变了答复编码所用动态表的容量。
			if (i % 20 == 10) {
				encoderTable.setCapacity(60);
				stats.setPendingLength(60);
			}
			if (i % 20 == 15) {
				encoderTable.setCapacity(4096);
				stats.setPendingLength(4096);
			}
			HTTPResponseImpl response = responses[i % 2];
			// Odd stream ids: 1, 3, 5, ...
			int streamId = 2 * i + 1;
			response.startStream(socket, encoderTable, stats, streamId, 1000);
			response.setStatusCode(statuses[i % statuses.length]);
			// One second later per response, so the date value changes each time.
			date.setup(784111777000L + i * 1000L);
			List<String[]> expected = new ArrayList<>();
			ResponseHeader[] headers = {
				new ResponseHeaderImpl("x-kind", null, ("k" + i % 3).getBytes(), true),
				date,
				new ResponseHeaderImpl("cache-control", null, "no-cache".getBytes(), true),
				new ResponseHeaderImpl("x-request-id", null, ("" + i).getBytes(), false),
				new ResponseHeaderImpl("content-type", null, "text/html".getBytes(), false),
				new ResponseHeaderImpl("x-long", null, new String(new char[1500 + i]).replace('\0', 'a').getBytes(), false)
			};
			byte[] scratch = new byte[4096];
			for (ResponseHeader h : headers) {
				response.addHeader(h);
				// getName writes the name at 0 and returns its end offset n. getValue writes after
				// it and returns the end v, so the value length is v - n.
				int n = h.getName(scratch, 0);
				int v = h.getValue(scratch, n);
				expected.add(new String[] {new String(scratch, 0, n, StandardCharsets.ISO_8859_1),
						new String(scratch, n, v - n, StandardCharsets.ISO_8859_1)});
			}
			sink.reset();
			response.tryToSendHeaderBlock(true);
			assertTrue(response.isHeaderBlockSent());
			assertTrue(response.isEnded());
			assertTrue(stats.getPendingLength() < 0);

			byte[] block = headerBlock(sink.toByteArray(), streamId);
			boolean decoded = decoder.decode(block);
			assertTrue("response " + i + ": error " + decoder.getErrorCode(), decoded);
			// :status and server come before the added headers, hence 2 extra.
			assertEquals(2 + headers.length, decoder.getHeaderCount());
			assertEquals(":status", str(decoder.getHeader(0).getName()));
			assertEquals("" + statuses[i % statuses.length], str(decoder.getHeader(0).getValue()));
			assertEquals("server", str(decoder.getHeader(1).getName()));
			assertEquals("qhs/3.0", str(decoder.getHeader(1).getValue()));
			for (int k = 0; k < headers.length; k++) {
				assertEquals(expected.get(k)[0], str(decoder.getHeader(2 + k).getName()));
				assertEquals("response " + i, expected.get(k)[1], str(decoder.getHeader(2 + k).getValue()));
			}
			// Equal sizes show that every insertion and eviction was mirrored on the decoder side.
			assertEquals(encoderTable.getSize(), decoderTable.getSize());
		}
	}

	@Test
	public void headerBlockSentIsReportedOnlyAfterSending() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		HTTPResponseImpl response = new HTTPResponseImpl(new StaticTable(), ByteBuffer.allocate(4096), true);
		response.startStream(TestSupport.socketInto(sink), table(4096), new ConnectionStatistics(), 1, 16384);
		assertFalse(response.isHeaderBlockSent());
		// With false the stream is not ended, yet the block still counts as sent only after this
		// call.
		response.tryToSendHeaderBlock(false);
		assertTrue(response.isHeaderBlockSent());
		assertFalse(response.isEnded());
	}

	private static String str(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}
}
