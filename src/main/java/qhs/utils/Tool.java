package qhs.utils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 工具类。
 */
public class Tool {


  //
  // 加载整个文件。
  //
  // 不能读取时返回null。
  //
  public static byte[] loadFile(String file) {
    try(FileInputStream in = new FileInputStream(file)) {
      // A missing file or any read error gives null rather than an exception.
      return in.readAllBytes();
    } catch(IOException e) {
      return null;
    }
  }


  //
  // 删除字符串中的所有空白字符。
  //
  public static String removeWhitespaces(String s) {
    // The capacity is the input length, which is the most the result can need.
    StringBuilder sb = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if(!Character.isWhitespace(c)) {
        sb.append(c);
      }
    }
    return sb.toString();
  }


  //
  // 把src的[start, end)字节复制到dst开头。
  //
  // 返回复制的字节数。
  //
  public static int copyBytes(byte[] src, int start, int end, byte[] dst) {
    // dst must hold end - start bytes. Example: start 2, end 5 copies 3 bytes into dst[0..2] and
    // returns 3.
    System.arraycopy(src, start, dst, 0, end - start);
    return end - start;
  }


  //
  // 把前length个字节按ISO-8859-1转为字符串。
  //
  public static String bytesToString(byte[] data, int length) {
    // ISO-8859-1 maps each byte to exactly one char, so the string's length equals length.
    return new String(data, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

}
