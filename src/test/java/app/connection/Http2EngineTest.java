package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qhs.TestSupport;
import qhs.connection.DynamicTable;
import qhs.interfaces.RequestHeader;
import qhs.x3zjmfrkiagajfua8erb.vjcan0nlzyr7hhvhrycm;

/**
 * http/2引擎：经由执行器在临时配置上启动服务器，用curl（--http2-prior-knowledge）
 * 与一个基于本项目HPACK解码器的小客户端请求文档根目录下的文件。
 */
public class Http2EngineTest {
	private static final int REQUEST_MAX_TIMES = 3;
	private static final long SLEEP_TIME = 2000;
	private static int port;
	private static TestSupport.Server server;
	private static byte[] big;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestSupport.Server(Files.createTempDirectory("qhs-engine").toFile());
		port = server.port;
		big = new byte[300000];
		// The fixed seed gives the same content on every run. 300000 bytes is far above the
		// initial 65535-byte window, so the server must wait for WINDOW_UPDATE frames.
		new Random(7).nextBytes(big);
		Files.write(new File(server.docs, "big.bin").toPath(), big);
		server.file("conf/www/index.html", "<html>engine index</html>").file("conf/www/style.css", "body{color:red}")
			.attr("ServerSocket", "RequestMaxTimes", "" + REQUEST_MAX_TIMES)
			.attr("ServerSocket", "SleepTime", "" + SLEEP_TIME)
			.element("ConcurrentStreamMaxCount", "2").element("RequestDynamicTableMaxSize", "8192")
			// 文件缓存：小文件从访存块发送（big.bin放不进，从磁盘发送）。
			.file("conf/" + vjcan0nlzyr7hhvhrycm.CONFIG_FILE_FILECACHE, "<Config><MemoryChunks Size=\"4\" Count=\"16\"/></Config>\n")
			.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	// ---------------- curl ----------------

	/** curl的结果：状态码、头域（小写名称）与内容。 */
	private static class CurlResult {
		int status;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		String body;
	}

	private static CurlResult curl(String path, String... extra) throws Exception {
		String[] args = new String[extra.length + 2];
		args[0] = "--http2-prior-knowledge";
		args[1] = "-i";
		System.arraycopy(extra, 0, args, 2, extra.length);
		String out = server.curl(path, args);
		// The header section ends at the first blank line. The rest is the body, which is empty
		// for 304.
		int end = out.indexOf("\r\n\r\n");
		CurlResult r = new CurlResult();
		for (String line : out.substring(0, end).split("\r\n")) {
			if (line.startsWith("HTTP/2 ")) {
				// The status code follows "HTTP/2 ", which is 7 characters.
				r.status = Integer.parseInt(line.substring(7).trim());
			} else if (line.indexOf(':') > 0) {
				int c = line.indexOf(':');
				r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
		}
		r.body = out.substring(end + 4);
		return r;
	}

	@Test
	public void fileWithItsHeaders() throws Exception {
		CurlResult r = curl("/style.css");
		assertEquals(200, r.status);
		assertEquals("body{color:red}", r.body);
		assertTrue(r.headers.get("content-type"), r.headers.get("content-type").startsWith("text/css"));
		// The fixed suffix -f is 15 in hex, the byte length of the file.
		assertTrue(r.headers.get("etag"), r.headers.get("etag").matches("\"[0-9a-f]+-f\""));
		assertNotNull(r.headers.get("last-modified"));
		assertNotNull(r.headers.get("date"));
		assertEquals("qhs/3.0", r.headers.get("server"));
	}

	@Test
	public void defaultPageForRoot() throws Exception {
		CurlResult r = curl("/");
		assertEquals(200, r.status);
		assertEquals("<html>engine index</html>", r.body);
		assertTrue(r.headers.get("content-type").startsWith("text/html"));
	}

	@Test
	public void missingFileGetsTheErrorPage() throws Exception {
		CurlResult r = curl("/no/such.html");
		assertEquals(404, r.status);
		assertTrue(r.body, r.body.contains("<h1>") && r.body.contains("/no/such.html"));
		try (Client c = new Client()) {
			c.request(1, "HEAD", "/no/such.html");
			assertEquals(0, ((byte[]) c.response(1)[1]).length); // HEAD：HEADERS带有END_STREAM，没有DATA
		}
	}

	@Test
	public void pathAboveTheRootIsRefused() throws Exception {
		// --path-as-is stops curl from removing the "/../" segment before sending.
		CurlResult r = curl("/../index.html", "--path-as-is");
		assertEquals(400, r.status);
	}

	@Test
	public void matchingIfNoneMatchGets304() throws Exception {
		String etag = curl("/style.css").headers.get("etag");
		// A list that contains the current tag anywhere gives 304. A list without it gives 200.
		CurlResult r = curl("/style.css", "-H", "if-none-match: \"x\", " + etag);
		assertEquals(304, r.status);
		assertEquals("", r.body);
		assertEquals(etag, r.headers.get("etag"));
		assertEquals(200, curl("/style.css", "-H", "if-none-match: \"other\"").status);
	}

	@Test
	public void changedFileIsNotServedFromTheCache() throws Exception {
		File f = new File(server.docs, "changing.txt");
		TestSupport.write(f, "first");
		assertEquals("first", curl("/changing.txt").body);
		// The content and length change, so an answer from a stale cached copy would fail here.
		TestSupport.write(f, "second version");
		assertEquals("second version", curl("/changing.txt").body);
	}

	@Test
	public void rangeGetsPartialContent() throws Exception {
		CurlResult r = curl("/style.css", "-r", "5-9");
		assertEquals(206, r.status);
		assertEquals("color", r.body);
		// Bytes 5 to 9 inclusive of the 15-byte file.
		assertEquals("bytes 5-9/15", r.headers.get("content-range"));
	}

	// ---------------- 小客户端（本项目的HPACK解码器） ----------------

	/** 一个明文http/2连接：请求头域块按字面编码，答复头域块由HpackDecoder解码。 */
	private static class Client implements AutoCloseable {
		final Socket socket = new Socket();
		final DataInputStream in;
		final OutputStream out;
		final HpackDecoder decoder = new HpackDecoder(new HuffmanDecoder(), 70 * 1024);
		int goAwayLastStreamId = -1;
		/** 最后一个RST_STREAM的流编号与错误代码。 */
		int resetStreamId = -1, resetErrorCode = -1;
		boolean eof = false;
		/** 尚未以WINDOW_UPDATE补充的已接收字节数（到达窗口的一半时补充，与常见客户端相同）。 */
		int unacknowledged = 0;

		Client() throws IOException {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			// The read timeout makes a silent server fail the test instead of hanging it.
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			DynamicTable table = new DynamicTable(4096);
			table.setHeaderBuffer(new byte[80 * 1024]);
			decoder.setDynamicTable(table);
			out.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			frame(4, 0, 0, new byte[0]); // 空SETTINGS：初始窗口保持65535
		}

		void frame(int type, int flags, int id, byte[] payload) throws IOException {
			// The 9-byte frame header holds a 24-bit length, the type, the flags and a 31-bit
			// stream id, all big-endian.
			byte[] h = { (byte) (payload.length >>> 16), (byte) (payload.length >>> 8), (byte) payload.length,
				(byte) type, (byte) flags, (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id };
			out.write(h);
			out.write(payload);
			out.flush();
		}

		static void literal(ByteArrayOutputStream b, int nameIndex, String value) {
			byte[] v = value.getBytes(StandardCharsets.ISO_8859_1);
			b.write(nameIndex); // 不索引的字面头域，名称为静态表索引（<15）
			b.write(v.length); // 长度<127
			b.write(v, 0, v.length);
		}

		void get(int id, String path) throws IOException {
			request(id, "GET", path);
		}

		void request(int id, String method, String path) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			literal(b, 2, method); // :method
			b.write(0x86); // :scheme http
			// Name index 4 is :path and 1 is :authority. No literal uses Huffman coding.
			literal(b, 4, path);
			literal(b, 1, "127.0.0.1");
			frame(1, 0x5, id, b.toByteArray()); // END_STREAM|END_HEADERS
		}

		/** 读取帧直到流结束，返回{状态码, 内容}；补充对方的发送窗口。 */
		Object[] response(int id) throws IOException {
			int status = -1;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				int length;
				try {
					// The 24-bit length is read as one byte followed by one short.
					length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
				} catch (EOFException e) {
					// The server closed the connection, so whatever arrived so far is returned.
					eof = true;
					return new Object[] { status, body.toByteArray() };
				}
				int type = in.readUnsignedByte();
				int flags = in.readUnsignedByte();
				int sid = in.readInt() & 0x7FFFFFFF;
				byte[] p = new byte[length];
				in.readFully(p);
				// A SETTINGS frame without ACK must be acknowledged with an empty SETTINGS frame
				// carrying the ACK flag.
				if (type == 4 && (flags & 1) == 0) {
					frame(4, 1, 0, new byte[0]);
				} else if (type == 7) {
					// The last stream id is the first 4 payload bytes, with the reserved bit
					// masked off.
					goAwayLastStreamId = ((p[0] & 0x7F) << 24) | ((p[1] & 0xFF) << 16) | ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
				} else if (type == 3) {
					resetStreamId = sid;
					// Only the low byte of the 32-bit error code is kept, which is enough for the
					// codes checked here.
					resetErrorCode = p[3];
				} else if (type == 1 && sid == id) {
					assertTrue(decoder.decodeRange(p, 0, p.length));
					for (int i = 0; i < decoder.getHeaderCount(); i++) {
						RequestHeader h = decoder.getHeader(i);
						if (new String(h.getName(), StandardCharsets.ISO_8859_1).equals(":status")) {
							status = Integer.parseInt(new String(h.getValue(), StandardCharsets.ISO_8859_1));
						}
					}
				} else if (type == 0 && sid == id) {
					body.write(p, 0, p.length);
					unacknowledged += length;
					// Once half of the 65535 window is used, both the connection window (id 0) and
					// the stream window are refilled by the same amount. Without this, big.bin
					// would stall after 65535 bytes.
					if (unacknowledged >= 32768) {
						int n = unacknowledged;
						byte[] inc = { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
						frame(8, 0, 0, inc);
						frame(8, 0, id, inc);
						unacknowledged = 0;
					}
				}
				// A stream ends at END_STREAM on either DATA or HEADERS.
				if ((type == 0 || type == 1) && sid == id && (flags & 1) != 0) {
					return new Object[] { status, body.toByteArray() };
				}
			}
		}

		/** 读取帧直到指定类型的帧（应答对方的SETTINGS），返回其{标志, 载荷}。 */
		Object[] next(int wanted) throws IOException {
			while (true) {
				int length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
				int type = in.readUnsignedByte();
				int flags = in.readUnsignedByte();
				// The stream id is ignored, so the first frame of the wanted type is returned
				// whatever its stream.
				in.readInt();
				byte[] p = new byte[length];
				in.readFully(p);
				if (type == wanted) {
					return new Object[] { flags, p };
				}
				// SETTINGS still has to be acknowledged while waiting.
				if (type == 4 && (flags & 1) == 0) {
					frame(4, 1, 0, new byte[0]);
				}
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	@Test
	public void pingIsAcknowledgedWithItsData() throws Exception {
		try (Client c = new Client()) {
			byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
			// A PING frame is type 6 with an 8-byte payload.
			c.frame(6, 0, 0, data);
			Object[] ack = c.next(6);
			// Flag 1 is ACK.
			assertEquals(1, ack[0]);
			assertArrayEquals(data, (byte[]) ack[1]);
		}
	}

	@Test
	public void frameOverTheMaxFrameSizeGetsGoAway() throws Exception {
		try (Client c = new Client()) {
			// 16385 is one byte over the default maximum frame size of 16384, which this client
			// never raises.
			c.frame(0, 0, 1, new byte[16385]);
			byte[] goAway = (byte[]) c.next(7)[1];
			// The error code is in payload bytes 4 to 7, so its low byte is at 7.
			assertEquals(6, goAway[7]); // FRAME_SIZE_ERROR
		}
	}

	@Test
	public void fileLargerThanTheInitialWindowArrivesWhole() throws Exception {
		try (Client c = new Client()) {
			c.get(1, "/big.bin");
			Object[] r = c.response(1);
			assertEquals(200, r[0]);
			assertArrayEquals(big, (byte[]) r[1]);
		}
	}

	@Test
	public void twoRequestsOnOneConnection() throws Exception {
		try (Client c = new Client()) {
			c.get(1, "/style.css");
			c.get(3, "/");
			Object[] r1 = c.response(1);
			Object[] r3 = c.response(3);
			assertEquals(200, r1[0]);
			assertEquals("body{color:red}", new String((byte[]) r1[1], StandardCharsets.UTF_8));
			assertEquals(200, r3[0]);
			assertEquals("<html>engine index</html>", new String((byte[]) r3[1], StandardCharsets.UTF_8));
			assertEquals(-1, c.goAwayLastStreamId);
		}
	}

	@Test
	public void requestTableTakesTheAdvertisedSize() throws Exception {
		try (Client c = new Client()) {
			byte[] settings = (byte[]) c.next(4)[1];
			// Setting identifier 1 (HEADER_TABLE_SIZE) with value 0x2000 = 8192, taken from
			// RequestDynamicTableMaxSize.
			assertArrayEquals(new byte[] { 0, 1, 0, 0, 0x20, 0 }, java.util.Arrays.copyOf(settings, 6)); // HEADER_TABLE_SIZE 8192
			// 动态表尺寸调整到8192（大于协议的初始值4096），然后是GET /style.css。
			c.frame(1, 0x5, 1, new byte[] { 0x3f, (byte) 0xe1, 0x3f, (byte) 0x82, (byte) 0x86, 4, 10,
				'/', 's', 't', 'y', 'l', 'e', '.', 'c', 's', 's' });
			// The size update 3f e1 3f decodes as 31 + 0x61 + 63 × 128 = 8192. Then 82 is :method
			// GET, 86 is :scheme http, and :path is a 10-byte literal.
			assertEquals(200, c.response(1)[0]);
		}
	}

	@Test
	public void streamOverTheConcurrentLimitIsRefusedAndTheOthersAnswered() throws Exception {
		try (Client c = new Client()) {
			c.get(1, "/big.bin"); // 等待流量控制窗口期间读到后两个流：流5超出了并发流数2
			c.get(3, "/style.css");
			c.get(5, "/style.css");
			assertEquals(200, c.response(1)[0]);
			assertEquals(200, c.response(3)[0]);
			// Only stream 5 is reset; the connection stays open.
			assertEquals(5, c.resetStreamId);
			assertEquals(7, c.resetErrorCode); // REFUSED_STREAM
			assertEquals(-1, c.goAwayLastStreamId);
		}
	}

	@Test
	public void idleConnectionIsClosed() throws Exception {
		try (Client c = new Client()) {
			long start = System.currentTimeMillis();
			c.response(0); // 读到连接关闭
			assertTrue(c.eof);
			// No stream was opened, so GOAWAY reports last stream 0.
			assertEquals(0, c.goAwayLastStreamId);
			// 100 ms of tolerance on the idle timeout.
			assertTrue(System.currentTimeMillis() - start >= SLEEP_TIME - 100);
		}
	}

	@Test
	public void goAwayAfterRequestMaxTimes() throws Exception {
		try (Client c = new Client()) {
			for (int i = 0; i < REQUEST_MAX_TIMES; i++) {
				int id = 1 + 2 * i;
				c.get(id, "/style.css");
				assertEquals(200, c.response(id)[0]);
			}
			c.response(0); // 读到连接关闭
			assertTrue(c.eof);
			// Stream ids 1, 3 and 5 were used, so the last one processed is 2 × 3 - 1 = 5.
			assertEquals(2 * REQUEST_MAX_TIMES - 1, c.goAwayLastStreamId);
		}
	}
}
