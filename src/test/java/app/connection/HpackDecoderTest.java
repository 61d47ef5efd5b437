package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qhs.TestSupport.decoder;
import static qhs.TestSupport.table;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qhs.codec.Codec;
import qhs.connection.DynamicTable;
import qhs.interfaces.RequestHeader;

/**
 * HpackDecoder对照RFC 7541附录C的示例。
 */
public class HpackDecoderTest {

	static byte[] hex(String s) {
		// Whitespace is dropped so blocks can be written with spaces; every two hex digits give
		// one byte.
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String str(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	static void decode(HpackDecoder d, String block, String... nameValues) {
		boolean decoded = d.decode(hex(block));
		assertTrue("error " + d.getErrorCode(), decoded);
		assertEquals(nameValues.length / 2, d.getHeaderCount());
		for (int i = 0; i < nameValues.length / 2; i++) {
			RequestHeader h = d.getHeader(i);
			assertEquals(nameValues[2 * i], str(h.getName()));
			assertEquals(nameValues[2 * i + 1], str(h.getValue()));
			assertEquals(nameValues[2 * i + 1].length(), h.getValueLength());
		}
	}

	/** 动态表中仍有效（未被淘汰）的条目，从新到旧，以及表的尺寸。 */
	static void assertTable(DynamicTable t, int size, String... nameValues) {
		int live = 0;
		for (int i = 0; i < t.getEntryCount(); i++) {
			Codec.Transform e = t.getEntry(i);
			if (e.isInHeaderBuffer()) {
				continue;
			}
			assertEquals(nameValues[2 * live], str(e.getName()));
			assertEquals(nameValues[2 * live + 1], str(e.getValue()));
			live++;
		}
		assertEquals(nameValues.length / 2, live);
		assertEquals(size, t.getSize());
	}

	@Test
	public void requestsWithoutHuffman() {
		DynamicTable t = table(4096);
		HpackDecoder d = decoder(t);
		decode(d, "828684410f7777772e6578616d706c652e636f6d",
				":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com");
		// An entry's size is name + value + 32: 10 + 15 + 32 = 57.
		assertTable(t, 57, ":authority", "www.example.com");
		decode(d, "828684be58086e6f2d6361636865",
				":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com",
				"cache-control", "no-cache");
		// cache-control/no-cache adds 13 + 8 + 32 = 53, giving 110.
		assertTable(t, 110, "cache-control", "no-cache", ":authority", "www.example.com");
		decode(d, "828785bf400a637573746f6d2d6b65790c637573746f6d2d76616c7565",
				":method", "GET", ":scheme", "https", ":path", "/index.html", ":authority", "www.example.com",
				"custom-key", "custom-value");
		// custom-key/custom-value adds 10 + 12 + 32 = 54, giving 164.
		assertTable(t, 164, "custom-key", "custom-value", "cache-control", "no-cache",
				":authority", "www.example.com");
		assertTrue(d.isGet());
	}

	@Test
	public void requestsWithHuffman() {
		DynamicTable t = table(4096);
		HpackDecoder d = decoder(t);
		decode(d, "828684418cf1e3c2e5f23a6ba0ab90f4ff",
				":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com");
		assertTable(t, 57, ":authority", "www.example.com");
		decode(d, "828684be5886a8eb10649cbf",
				":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com",
				"cache-control", "no-cache");
		assertTable(t, 110, "cache-control", "no-cache", ":authority", "www.example.com");
		decode(d, "828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf",
				":method", "GET", ":scheme", "https", ":path", "/index.html", ":authority", "www.example.com",
				"custom-key", "custom-value");
		assertTable(t, 164, "custom-key", "custom-value", "cache-control", "no-cache",
				":authority", "www.example.com");
		assertEquals("www.example.com", str(d.findAuthorityHeader().getValue()));
	}

	static final String DATE1 = "Mon, 21 Oct 2013 20:13:21 GMT";
	static final String DATE2 = "Mon, 21 Oct 2013 20:13:22 GMT";
	static final String LOCATION = "https://www.example.com";
	static final String COOKIE = "foo=ASDJKHQKBZXOQWEOPIUAXQWEOIU; max-age=3600; version=1";

	@Test
	public void responsesWithEvictions() {
		// A 256-byte table forces evictions. The first response's four entries take 42 + 52 + 65 +
		// 63 = 222.
		DynamicTable t = table(256);
		HpackDecoder d = decoder(t);
		decode(d, "4803333032580770726976617465611d4d6f6e2c203231204f637420323031332032303a31333a323120474d54"
				+ "6e1768747470733a2f2f7777772e6578616d706c652e636f6d",
				":status", "302", "cache-control", "private", "date", DATE1, "location", LOCATION);
		assertTable(t, 222, "location", LOCATION, "date", DATE1, "cache-control", "private", ":status", "302");
		decode(d, "4803333037c1c0bf",
				":status", "307", "cache-control", "private", "date", DATE1, "location", LOCATION);
		// The new :status 307 entry (42) evicts the oldest entry, :status 302 (also 42), so the
		// size stays 222.
		assertTable(t, 222, ":status", "307", "location", LOCATION, "date", DATE1, "cache-control", "private");
		decode(d, "88c1611d4d6f6e2c203231204f637420323031332032303a31333a323220474d54c05a04677a69707738666f6f3d"
				+ "4153444a4b48514b425a584f5157454f50495541585157454f49553b206d61782d6167653d333630303b207665"
				+ "7273696f6e3d31",
				":status", "200", "cache-control", "private", "date", DATE2, "location", LOCATION,
				"content-encoding", "gzip", "set-cookie", COOKIE);
		// set-cookie (10 + 56 + 32 = 98), content-encoding (16 + 4 + 32 = 52) and date (65) give
		// 215. All older entries were evicted to make room.
		assertTable(t, 215, "set-cookie", COOKIE, "content-encoding", "gzip", "date", DATE2);
	}

	@Test
	public void truncatedLiteralNameIsReportedNotThrown() {
		HpackDecoder d = decoder(table(4096));
		// 新名称长度为10，块内只剩3字节。
		byte[] block = hex("400a637573");
		assertFalse(d.decode(block));
		assertEquals(HpackDecoder.ErrorCode.HEADER_BLOCK_TOO_SMALL, d.getErrorCode());
	}

	@Test
	public void integerCodesAndAFailedEmptyingKeepTheTable() {
		// 以5位前缀开始、续字节未完：需要更多字节；超过2^31-1：错误。
		assertEquals(qhs.codec.Decoder.DecodeResult.RESULT_NEED_MORE, new VarintDecoder().decode(hex("1fff"), 0, 2, 5));
		// After the full 5-bit prefix (31), four 7-bit continuation groups add 2^32 - 1, well past
		// 2^31 - 1.
		assertEquals(qhs.codec.Decoder.DecodeResult.RESULT_ERROR, new VarintDecoder().decode(hex("1fffffffff0f"), 0, 6, 5));
		// 超过容量的条目要清空表，但淘汰缓冲区放不下现有条目：表保持原样，条目数据不被覆盖。
		DynamicTable t = new DynamicTable(4096);
		t.setHeaderBuffer(new byte[4]);
		Codec.Transform e = t.insert("aaaa".getBytes(), "bbbbbb".getBytes());
		// 5000 + 1 + 32 exceeds the 4096 capacity.
		assertEquals(null, t.insert(new byte[5000], new byte[1]));
		assertEquals(-7, t.getErrorCode());
		// This insert must not overwrite the bytes of the entry that was kept.
		t.insert("cccc".getBytes(), "dddddd".getBytes());
		assertEquals("aaaa", str(e.getName()));
	}

	@Test
	public void indexBeyondTheTablesIsRejected() {
		HpackDecoder d = decoder(table(4096));
		// 索引62，但动态表为空。
		assertFalse(d.decode(hex("be")));
		assertEquals(HpackDecoder.ErrorCode.INVALID_INDEX, d.getErrorCode());
	}
}
