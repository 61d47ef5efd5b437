/*
 * Validates, simplifies and localises absolute URL paths held as UTF-8 bytes in a caller-owned
 * array, working in place on the first pathLength bytes. check and reduce both begin with
 * checkArguments, which resets the error state, so afterwards getErrorCode, getErrorLocation and
 * getErrorCodeString describe that call alone; convert touches neither. reduce rewrites the array
 * and returns the new logical length, which the caller must use from then on. convert swaps '/'
 * for '\\' only when the JVM reports a Windows system, so on Windows it belongs after check and
 * reduce, which both demand a leading '/'.
 */
package qhs.impl;

import qhs.interfaces.PathConverter;

/**
 * “虚拟路径”为此类指定的“/abc/d”形式路径，“真实路径”为当前操作系统下的真实存在的路径。<br>
 * in windows等于'虚拟路径'除'/'倒转'\'
 * in *nix等于'虚拟路径'
 */
public class PathConverterImpl implements PathConverter
{
	
	/**
	 * Codes left in errorCode by check and reduce; OK is 0 and every failure code is negative, so
	 * a caller can test for a value below 0.
	 */
	public static class ErrorCode
	{
		public static final int OK = 0;
		
		public static final int NOT_A_ABSOLUTE_PATH = -1;
		public static final int INVALID_ARGUMENT = -2;
		
		public static final int INVALID_CHAR = -3;
		public static final int REDUCE_FAILED = -4;
		public static final int EMPTY_PATH_SEGMENT_EXIST = -5;
		public static final int INVALID_UTF8_ENCODED_BYTES = -6;
		public static final int PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY = -7;
		public static final int CODEPOINT_BETWEEN_0XD800_AND_0XDFFF = -8;
	}
	
	/**
	 * Read once when the class loads, so convert behaves the same for the life of the JVM.
	 */
	private static final boolean isInWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
	
	/**上一次check或reduce中出错处的位置代码；无错误则为0*/
	private int errorLocation;
	
	/**
	 * 上一次转换结果的error code，0表示成功
	 * @see getErrorCodeString
	 */
	
	private int errorCode;
	
	public PathConverterImpl()
	{
		errorCode = ErrorCode.OK;
	}

	private void clearErrorLocation()
	{
		errorLocation = 0;
	}

	/**
	 * 获取上一次出错处的位置代码
	 * @return int
	 */
	public int getErrorLocation()
	{
		return errorLocation;
	}
	
	/**
	 * Shared precondition test for check and reduce: clears the previous error, then rejects a
	 * null or empty array, a length that is zero, negative or past the array end, and a path whose
	 * first byte is not '/'. errorLocation 1001 to 1005 tells which test failed.
	 */
	private boolean checkArguments(byte[] path, int pathLength)
	{
		clearErrorLocation();
		errorCode = ErrorCode.OK;
		if (path == null)
		{
			errorLocation = 1001;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (path.length == 0)
		{
			errorLocation = 1002;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (pathLength <= 0)
		{
			errorLocation = 1003;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (pathLength > path.length)
		{
			errorLocation = 1004;
			errorCode = ErrorCode.INVALID_ARGUMENT;
			return false;
		}
		if (path[0] != '/')
		{
			errorLocation = 1005;
			errorCode = ErrorCode.NOT_A_ABSOLUTE_PATH;
			return false;
		}
		return true;
	}

	/**
	 * 对指定的URL路径进行语法性质上的检测<br>
	 *
	 * 本方法执行检测到某一部分时则不管该部分之外的语法。
	 *
	 * @param path byte[]
	 * @param pathLength int
	 * @return boolean
	 */
	@Override
	public boolean check(byte[] path, int pathLength)
	{
		// Scans the bytes once; isFileName records whether the current segment holds a byte other
		// than space or '.', or is exactly "." or "..". A segment made only of spaces and dots, as
		// in "/a/ ./b", fails with 2001 when its closing '/' is reached, or with 2009 at the end.
		if (!checkArguments(path, pathLength)) return false;
		
		boolean isFileName = false;
		int i = 0;
		SEGMENT:
		while (i < pathLength)
		{
			if (path[i] == '/')
			{
				// A '/' closes the previous segment, which must already be marked as a name; the
				// '/' at index 0 has no segment before it.
				if (0 < i && !isFileName)
				{
					errorLocation = 2001;
					errorCode = ErrorCode.PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY;
					return false;
				}
				int j = i + 1;
				// Returns true at once, since every segment before this '/' was already checked;
				// "/a/" passes here.
				if (j >= pathLength) //末尾的'/'
				{
					return true;
				}
				while (j < pathLength)
				{
					if (path[j] == '/')
					{
						break;
					}
					j++;
				}
				int segmentLength = j - (i + 1); //i为segment开头的'/'，j为下一个'/'或末尾，j - (i + 1)为segment实质部分的长度
				isFileName = false;
				if (segmentLength == 0) //空segment
				{
					// Two '/' in a row, as in "/a//b", fail here.
					errorLocation = 2002;
					errorCode = ErrorCode.EMPTY_PATH_SEGMENT_EXIST;
					return false;
				}
				else //非空segment
				{
					// A segment that is exactly "." or ".." is accepted whole and skipped by
					// jumping i to the next '/' or the end, so its dots never reach the character
					// rules below; reduce is what removes them.
					if (segmentLength == 1 && path[i + 1] == '.')
					{
						isFileName = true;
						i = j;
						continue;
					}
					else if (segmentLength == 2 && path[i + 1] == '.' && path[i + 2] == '.')
					{
						isFileName = true;
						i = j;
						continue;
					}
				}
				// For any other segment only the '/' is consumed; its bytes are then checked one
				// by one by the non-'/' branch.
				i++;
				continue;
			}
			else //非'/'的字符
			{
				// Java bytes are signed, so bytes 0x80 and above are negative and every byte of a
				// multi-byte UTF-8 sequence goes to the else branch.
				if (0 <= path[i] && path[i] <= 126) //ASCII
				{
					if (('a' <= path[i] && path[i] <= 'z')||
						('A' <= path[i] && path[i] <= 'Z')||
						('0' <= path[i] && path[i] <= '9') ||
						(path[i] == '.') ||
						(path[i] == ' ') ||
						(path[i] == '-') ||
						(path[i] == '_') )
					{
						// Spaces and dots alone do not make a segment a name; any letter, digit,
						// '-' or '_' does.
						if (path[i] != ' ' && path[i] != '.')
						{
							isFileName = true;
						}
						i++;
						continue SEGMENT;
					}
					else //允许范围外的ASCII字符
					{
						errorLocation = 2003;
						errorCode = ErrorCode.INVALID_CHAR;
						return false;
					}
				}
				else //2字节或3字节utf8编码体
				{
					// A lead byte must start with binary 11; a stray continuation byte 10xxxxxx
					// fails with 2004.
					if ((0xC0 & path[i]) != 0xC0)
					{
						errorLocation = 2004;
						errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
						return false;
					}
					int j = 0; //多字节utf8编码体的剩下字节数
					// Lead 110xxxxx means one continuation byte follows and 1110xxxx means two;
					// four-byte forms fail with 2005, so only code points below 0x10000 pass.
					if (0xC0 == (path[i] & 0xE0))
					{
						j = 1;
					}
					else if (0xE0 == (path[i] & 0xF0))
					{
						j = 2;
					}
					else
					{
						errorLocation = 2005;
						errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
						return false;
					}
					// i + j is the index of the last continuation byte, so it must be below
					// pathLength; lead 0xE4 at i = 8 with pathLength 10 needs index 10 and fails.
					if (i + j >= pathLength) //剩余字节不足
					{
						errorLocation = 2006;
						errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
						return false;
					}
					// i now points at the first continuation byte, and each one must match
					// 10xxxxxx.
					i++;
					for (int k = 0; k < j; k++)
					{
						if ((0xC0 & path[i + k]) != 0x80)
						{
							errorLocation = 2007;
							errorCode = ErrorCode.INVALID_UTF8_ENCODED_BYTES;
							return false;
						}
					}
					if (j == 2) //完整utf8 3字节utf-8字节
					{
						// Rebuilds the code point from the lead byte's low 4 bits and 6 bits per
						// continuation byte; bytes ED A0 80 give 0xD, then 0xD<<6|0x20 = 0x360,
						// then 0x360<<6|0 = 0xD800, a surrogate, which fails with 2008.
						int unicodeCodePoint = (0x0F & path[i - 1]);
						for (int k = 0; k < j; k++)
						{
							unicodeCodePoint = 
							( unicodeCodePoint << 6 | (0x003F & path[i + k]));
						}
						if (0xD800 <= unicodeCodePoint && unicodeCodePoint <= 0xDFFF)
						{
							errorLocation = 2008;
							errorCode = ErrorCode.CODEPOINT_BETWEEN_0XD800_AND_0XDFFF;
							return false;
						}
						
					}
					// Skips the continuation bytes; any multi-byte character counts as a name
					// character.
					i += j;
					isFileName = true;
				}
			}
		}
		// Reached only when the last byte is not '/', so the final segment must have been marked
		// as a name: "/a/ ." fails with 2009 while "/a/.." passes.
		if (path[pathLength - 1] != '/' && !isFileName)
		{
			errorLocation = 2009;
			errorCode = ErrorCode.PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY;
			return false;
		}
		return true;
	}

	/**
	 * 对URL路径中“.”、“..”路径段的路径进行简化<br>
	 * <br>
	 * 此方法支持如：<br>
	 * a/./b/c/.<br>
	 * a/./b/..<br>
	 * a/./b/../.<br>
	 * a/./b/../..<br>
	 * <br>
	 *
	 * 若长度变小，并返回新的长度，若长度不变，返回旧的长度，若reduce返回-1表示出错。<br>
	 * <br>
	 *
	 * 例如：<br>
	 * "/a/.." => "/"<br>
	 * "/a/../"=> "/"<br>
	 * "/a/."  => "/a/"<br>
	 * "/a/./" => "/a/"<br>
	 * "/."    => "/"<br>
	 * "/./"   => "/"<br>
	 * <br>
	 *
	 * @param path byte[]
	 * @param pathLength int
	 * @return int
	 */
	@Override
	public int reduce(byte[] path, int pathLength)
	{
		// Two passes, both compacting the array in place by shifting the tail left: the first
		// drops every "." segment, the second folds each ".." into the segment before it. Bytes
		// past the returned length keep their old values.
		if (!checkArguments(path, pathLength)) return -1;

		int i = 0;
		// First pass: i always sits on a '/' and j finds the end of the segment after it.
		while (i + 1 < pathLength)
		{
			int j = i + 1;
			while (j < pathLength)
			{
				if (path[j] == '/')
				{
					break;
				}
				++j;
			}
			int segmentLength = j - (i + 1); //j - ((i + 1) + 1) + 1; 即(j - 1) - (i + 1) + 1
			if (segmentLength == 1 && path[i + 1] == '.')
			{
				if (j < pathLength) //'.'段后有/
				{
					// Removes "/." by copying from the following '/' onto i, so "/a/./b" becomes
					// "/a/b"; i stays put so the segment now at i is examined next, which handles
					// runs such as "/././".
					int k = j;
					int m = i;
					while (k < pathLength)
					{
						path[m++] = path[k++];
					}
					pathLength = m;
					continue;
				}
				else //'.'段后无/,即在末尾
				{
					// A final "." is dropped but its '/' kept, so "/a/." becomes "/a/".
					--pathLength; //去除末尾的'.'
					break;
				}
			}
			i = j;
		}

		int m = pathLength;
		// A length of 1 here means the path is just "/", as left by "/.", with nothing to fold.
		if (m <= 1)
		{
			return pathLength;
		}
		
		int lastSegBegin = 0; //前端指向一个segment的'/'下标
		int thisSegBegin = 0; //'..'段之前那个segment的'/'下标
		// Second pass: lastSegBegin is the '/' before the current segment; for "..", thisSegBegin
		// walks back to the '/' that starts the segment before it.
		while (lastSegBegin + 1 < pathLength)
		{
			int j = lastSegBegin + 1;
			while (j < pathLength && path[j] != '/')
			{
				++j;
			}
			int segmentLength = j - (lastSegBegin + 1); //j - ((i + 1) + 1) + 1; 即(j - 1) - (i + 1) + 1
			if ((segmentLength == 2) && (path[lastSegBegin + 1] == '.') && (path[lastSegBegin + 2] == '.'))
			{
				thisSegBegin = lastSegBegin - 1;
				while (thisSegBegin >= 0)
				{
					if (path[thisSegBegin] == '/')
					{
						break;
					}
					--thisSegBegin;
				}
				// A ".." directly under the root, as in "/..", has no earlier '/' and fails with
				// 4001 and -1.
				if (thisSegBegin < 0)
				{
					errorLocation = 4001;
					errorCode = ErrorCode.REDUCE_FAILED;
					return -1;
				}
				// Copies from the '/' after ".." onto the previous segment's '/', so "/a/b/../c"
				// becomes "/a/c"; lastSegBegin moves back to that '/' so the segment now following
				// it is tested next, which lets "/a/b/../../c" fold twice into "/c".
				if (j < pathLength)
				{
					int k = j;
					m = thisSegBegin;
					while (k < pathLength)  //j指向..段后的'/'
					{
						path[m++] = path[k++];
					}
					pathLength = m;
					lastSegBegin = thisSegBegin;
				}
				else
				{
					// A final ".." cuts the path just after the previous segment's '/': "/a/b/.."
					// returns 3, leaving "/a/", and "/a/.." returns 1.
					return thisSegBegin + 1;
				}
			}
			else
			{
				lastSegBegin = j;
			}
		}
		
		return pathLength;
	}
	
	/**
	 * 把“虚拟路径”转换为当前操作系统下的真实路径<br>
	 * <br>
	 * in windows等于'虚拟路径'倒转'\',因为虚拟路径中唯一可以用于分隔文件路径段的只有'/'。<br>
	 * in *nix等于'虚拟路径'。<br>
	 * 如果把windows本地路径倒过来存放在URL中，则此方法就不能做这种转换了。<br>
	 * <br>
	 *
	 * @param path byte[]
	 * @param pathLength int
	 */
	@Override
	public void convert(byte[] path, int pathLength)
	{
		// Off Windows the bytes are left as they are; on Windows every '/' within pathLength
		// becomes '\\' in place.
		if (!isInWindows) return;
		for (int i = 0; i < pathLength; i++)
		{
			if (path[i] != '/') continue;
			path[i] = '\\';
		}
	}
	
	/**
	 * 返回上一次check或reduce中错误的错误码，如果没有错误，则返回错误码为0。
	 * @see ErrorCode
	 * @return int
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	
	/**
	 * Maps a code to its message through a chain of equality tests; any code not in the chain
	 * gives an empty string.
	 */
	public static String getErrorCodeString(int errcode)
	{
		if (errcode == ErrorCode.CODEPOINT_BETWEEN_0XD800_AND_0XDFFF)
		{
			return "URL路径包含的Unicode代码点处于0xd800与0xdfff";
		}
		else if (errcode == ErrorCode.EMPTY_PATH_SEGMENT_EXIST)
		{
			return "URL路径包含空路径段";
		}
		else if (errcode == ErrorCode.INVALID_ARGUMENT)
		{
			return "无效参数";
		}
		else if (errcode == ErrorCode.INVALID_CHAR)
		{
			return "URL路径包含除'/'、'a'至'z'、'A'至'Z'、'0'至'9'、'-'、'_'、空格、'.'、utf-8字节组等字节值范围外的字节值";
		}
		else if (errcode == ErrorCode.INVALID_UTF8_ENCODED_BYTES)
		{
			return "URL路径包含无效的utf-8字节组";
		}
		else if (errcode == ErrorCode.NOT_A_ABSOLUTE_PATH)
		{
			return "URL路径不是一个绝对路径";
		}
		else if (errcode == ErrorCode.OK)
		{
			return "ok";
		}
		else if (errcode == ErrorCode.PATH_SEGMENT_COMPRISE_WHITESPACES_AND_DOTS_ONLY)
		{
			return "URL路径包含的路径段由空白、'.'等字符组成";
		}
		else if (errcode == ErrorCode.REDUCE_FAILED)
		{
			return "缩减URL路径中的“.”、“..”路径段的操作出错";
		}
		return new String();
	}
	
	/**
	 * Message for the code left by the most recent check or reduce on this instance.
	 */
	@Override
	public String getErrorCodeString()
	{
		return getErrorCodeString(errorCode);
	}

}
