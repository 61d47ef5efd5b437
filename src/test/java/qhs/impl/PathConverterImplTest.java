package qhs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * URL路径的检测与“.”、“..”路径段的简化。
 */
public class PathConverterImplTest {

	private final PathConverterImpl converter = new PathConverterImpl();

	private String reduce(String path) {
		byte[] p = path.getBytes(StandardCharsets.UTF_8);
		int n = converter.reduce(p, p.length);
		// reduce rewrites p in place and returns the new length, or a negative value on failure.
		return n < 0 ? null : new String(p, 0, n, StandardCharsets.UTF_8);
	}

	private boolean check(String path) {
		byte[] p = path.getBytes(StandardCharsets.UTF_8);
		return converter.check(p, p.length);
	}

	@Test
	public void reducesDotSegments() {
		assertEquals("/a/c", reduce("/a/b/../c"));
		assertEquals("/c", reduce("/a/b/../../c"));
		// A trailing "." or ".." keeps the final slash: "/a/./b/.." becomes "/a/".
		assertEquals("/a/", reduce("/a/./b/.."));
		assertEquals("/", reduce("/a/.."));
		assertEquals("/a/", reduce("/a/."));
		assertEquals("/", reduce("/./"));
	}

	@Test
	public void refusesClimbingAboveRoot() {
		assertEquals(null, reduce("/.."));
		assertEquals(PathConverterImpl.ErrorCode.REDUCE_FAILED, converter.getErrorCode());
		// Climbing above the root fails even in the middle of the path.
		assertEquals(null, reduce("/a/../../b"));
		assertEquals(null, reduce("a/b"));
		assertEquals(PathConverterImpl.ErrorCode.NOT_A_ABSOLUTE_PATH, converter.getErrorCode());
	}

	@Test
	public void checksSyntax() {
		assertTrue(check("/a b/中文-_.txt"));
		// check only validates syntax; dot segments pass and are left for reduce.
		assertTrue(check("/a/../b/"));
		assertFalse(check("/a//b"));
		assertEquals(PathConverterImpl.ErrorCode.EMPTY_PATH_SEGMENT_EXIST, converter.getErrorCode());
		assertFalse(check("/a/.../b"));
		assertFalse(check("/a/ ."));
		assertFalse(check("/a?b"));
		// The emoji encodes as four UTF-8 bytes and is refused, while the three-byte CJK
		// characters above are accepted.
		assertFalse(check("/\uD83D\uDE00"));
		// 不完整的utf-8字节组
		assertFalse(converter.check(new byte[]{'/', 'x', (byte) 0xC3}, 3));
		assertEquals(PathConverterImpl.ErrorCode.INVALID_UTF8_ENCODED_BYTES, converter.getErrorCode());
	}
}
