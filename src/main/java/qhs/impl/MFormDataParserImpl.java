/*
 * Parses a multipart/form-data body held in a byte array and streams each part's headers and body
 * bytes to a listener. parse checks its arguments, builds the delimiter CRLF + "--" + boundary and
 * hands off to parseBody. parseBody walks the input one byte at a time, matching that delimiter,
 * collecting body bytes in a caller-supplied temp buffer, flushing them through readingBodyArea
 * and calling readBodyArea at the end of each part. After each delimiter line, parseHeaders splits
 * the header area into at most three reusable views that point into the input array, runs
 * Content-Disposition and Content-Type values through their parsers and reports them via
 * parsedHeaders. Failures return negative codes, with codeLocation recording which check failed.
 */
package qhs.impl;

import app.connection.ContentTypeParser;
import qhs.components.ContentDispositionParser;
import qhs.interfaces.headerParser.HeaderParser;
import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;

public class MFormDataParserImpl implements MFormDataParser
{
   /**
    * Has an empty body. The block comment inside records the delimiter and header-area layout that
    * parseBody and parseHeaders match.
    */
   private static void ReadMe()
   {
/*
目标：从HTTP请求数据中，提取包含文件及属性的分块内容
首个分界线 = "--" + boundary + CRLF
其余分界线 = CRLF + "--" + boundary + CRLF，结束分界线 = CRLF + "--" + boundary + "--"
每个分界线之后：HeaderArea + BodyArea
HeaderArea.{
	{头域 = 域名 + ':' + [域值] + CRLF}，以SP/HT开头的行属于上一个头域
	末尾空行 = CRLF
}
说明：头域可包含空值，所以业务代码必须有相应准备。
*/
   }

   /**
    * Read-only view of one header's name and value, given as index ranges into the input array.
    * parseHeaders sets the fields, and each getter reads the array when called, so values change
    * if the caller overwrites the input afterwards.
    */
   private static class HeaderImpl implements Header
   {//@HTTP
      @Override
      public byte[] getName()
      {
         // Copies the half-open range [nameStartIndex, nameEndIndex) into a new array; a header
         // that was reset yields an empty array.
         final byte[] bs = new byte[nameEndIndex - nameStartIndex];

         for (int i = 0; i < bs.length; i++)
         {
            bs[i] = tempBuffer[nameStartIndex + i];
         }

         return bs;
      }

      @Override
      public int getName(byte[] bytes, int index)
      {
         final int len = nameEndIndex - nameStartIndex;

         {//check
            // Returns -1070 when the name does not fit at index. Otherwise it returns the index
            // just past the last byte written, e.g. a 12-byte name copied at index 10 returns 22.
            if (0 > index || index + len > bytes.length) return -1070;
            // 缓存区太小
         }

         int i = index;
         for (int j = 0; j < len; j++)
         {
            bytes[i++] = tempBuffer[nameStartIndex + j];
         }

         return i;
      }

      @Override
      public int getNameLength()
      {
         return nameEndIndex - nameStartIndex;
      }

      @Override
      public boolean hasValue()
      {
         // An empty value, including a header written as "Name:" alone, reports false, because
         // parseHeaders collapses it to a zero-length range.
         return 0 < getValueLength();
      }

      @Override
      public byte[] getValue()
      {
         final byte[] bs = new byte[valueEndIndex - valueStartIndex];

         for (int i = 0; i < bs.length; i++)
         {
            bs[i] = tempBuffer[valueStartIndex + i];
         }

         return bs;
      }

      @Override
      public int getValue(byte[] bytes, int index)
      {
         final int len = valueEndIndex - valueStartIndex;

         {//check
            // Same contract as getName(bytes, index): -1070 when the value does not fit, otherwise
            // the next free index.
            if (0 > index || index + len > bytes.length) return -1070;
            // 缓存区太小
         }

         int i = index;
         for (int j = 0; j < len; j++)
         {
            bytes[i++] = tempBuffer[valueStartIndex + j];
         }

         return i;
      }

      @Override
      public int getValueLength()
      {
         return valueEndIndex - valueStartIndex;
      }

      /**
       * Starts as an empty view; parse resets it again before every run.
       */
      HeaderImpl()
      {
         nameStartIndex = 0;
         nameEndIndex = 0;
         valueStartIndex = 0;
         valueEndIndex = 0;
         tempBuffer = null;
      }


      /**
       * 头域所在的输入缓存
       */
      private byte[] tempBuffer;

      /**
       * 域名称 start index
       */
      private int nameStartIndex;

      /**
       * 域名称 end index
       */
      private int nameEndIndex;

      /**
       * 域值 start index
       */
      private int valueStartIndex;

      /**
       * 域值 end index
       */
      private int valueEndIndex;
   }

   /**
    * 换行字符（0x0a）
    */
   private final static byte LF = (byte) 0x0A/*'\n'*/;

   /**
    * 回车字符（0x0d）
    */
   private final static byte CR = (byte) 0x0D/*'\r'*/;

   /**
    * ASCII SP字符（Space，十进制值32，0x20）
    */
   private final static byte SP = 32;

   /**
    * ASCII HT字符（Horizontal Tab，十进制值9，0x09）
    */
   private final static byte HT = 9;

   /**
    * 分界部件最大支持长度
    */
   public final static int boundaryMaxLength = 70;

   /**
    * 临时缓存字节数组的最小长度 = CRLF + "--" + boundary最大长度 + 结尾CRLF或"--"
    */
   public final static int tempByteBufferMinLength = 2/*\r\n*/ + 4/*"--" + 结尾2字节*/ + boundaryMaxLength;


   /**
    * Holds CR, LF, '-', '-' followed by the boundary: 4 + 70 = 74 bytes at most. Index 0 is always
    * CR, which parseBody uses to restart a match. For boundary "AaB03x" the first 10 bytes are
    * used.
    */
   private final byte[] sb70_boundary = new byte[74/*crlf + prefix + boundary.max*/];


   /**
    * 原始输入字节数组
    */
   private byte[] inputBuffer = null;

   /**
    * 解析起始索引
    */
   private int inputOffset = 0;

   /**
    * 解析缓存区边界索引
    */
   private int inputLength = 0;

   /**
    * 缓存区解析指针
    */
   private int bufferPosition = 0;

   /**
    * Three preallocated views reused on every part; a part with a fourth header fails with -1060.
    * headers exposes the same objects to the listener, and headerCount says how many entries are
    * valid.
    */
   private final HeaderImpl[] headerList = new HeaderImpl[3/*max header*/];
   private final Header[] headers = new Header[headerList.length];
   private int headerCount = 0;


   public MFormDataParserImpl()
   {
      for (int i = 0; i < headerList.length; i++)
      {
         headerList[i] = new HeaderImpl();
      }
   }

   /**
    * Identifies the failing check: 1000 for running out of bytes, 2010–2060 in parseHeaders,
    * 3010–3110 in parseBody, 4010–4130 in argument checks. It is 0 after success.
    */
   private int codeLocation = 0;

   public int getCodeLocation()
   {
      return codeLocation;
   }

   private void clearCodeLocation()
   {
      codeLocation = 0;
   }

   /**
    * Shared exit for input that ends before a needed terminator. It returns -1010 and leaves it to
    * parse to store that value in parsingResult.
    */
   private int failInsufficientBytes()
   {
      {//fail
         codeLocation = 1000;
         return -1010;
      }
   }

   private int parsingResult = 0/*>=0:ok,<0:fail*/;

   @Override
   public int getParsingResult()
   {
      return parsingResult;
   }

   /**
    * Maps each result code to a message; any code not listed maps to an empty string.
    */
   public static String getParsingResultString(int code)
   {
      final String s;

      switch (code)
      {
         case 0:
            s = "ok";
            break;

         case -1010:
            s = "字节不充足";
            break;

         case -1020:
            s = "无效参数值";
            break;

         case -1030:
            s = "无效边界";
            break;

         case -1040:
            s = "无效HeaderArea部件";
            break;

         case -1050:
            s = "中断分析过程";
            break;

         case -1060:
            s = "HeaderArea部件包含太多头域";
            break;

         case -1070:
            s = "缓存区太小";
            break;

         default:
            s = new String();
            break;
      }

      return s;
   }

   @Override
   public String getParsingResultString()
   {
      return getParsingResultString(parsingResult);
   }

   /**
    * 解析头域
    * <br> ⚠要求完整收到从CRLF到CRLF+CRLF字节序列
    * <br> ✅指针移动到CRLF+CRLF右侧
    *
    * @return >=0:ok,<0:fail
    */
   private int parseHeaders(final MFormDataListener listener)
   {
      // The area must hold at least CRLF+CRLF, so fewer than 4 remaining bytes cannot succeed.
      if (bufferPosition + 4 > inputLength)
      {//check
         return failInsufficientBytes();
      }

      //{{begin -- find CRLF + CRLF
      int headerAreaEnd = -1;
      // The scan stops at inputLength - 4 so that i + 3 stays in range; a terminator whose last
      // byte is at inputLength - 1 is still found.
      for (int i = bufferPosition; i <= (inputLength - 4); i++)
      {
         // headerAreaEnd is the index of the first CR of the first CRLF+CRLF. When the delimiter
         // line's CRLF is directly followed by another CRLF, headerAreaEnd equals bufferPosition,
         // the loop below never runs, and zero headers are reported.
         if (inputBuffer[i] == CR && inputBuffer[i + 1] == LF && inputBuffer[i + 2] == CR && inputBuffer[i + 3] == LF)
         {
            headerAreaEnd = i;//CRLF + CRLF
            break;
         }
      }

      if (0 > headerAreaEnd)
      {
         return failInsufficientBytes();
      }
      //}}end -- find CRLF + CRLF

      //{{begin -- parse header list
      headerCount = 0;

      // Precondition: bufferPosition is on the CRLF that ends the delimiter line, so the first
      // header name starts 2 bytes later.
      int i = bufferPosition + 2/*bypass CRLF*/;
      for (; i < headerAreaEnd; )
      {
         final int headerStartIndex = i;
         {
            int j;
            int followStart = -1;

            // Looks for the CRLF that ends this header. The bound includes headerAreaEnd, so the
            // last header stops at the area terminator, and the j+2 and j+3 reads stay inside the
            // range already scanned.
            for (j = headerStartIndex; j <= headerAreaEnd; j++)
            {
               if (inputBuffer[j] == CR && inputBuffer[j + 1] == LF)
               {//CRLF start
                  if (inputBuffer[j + 2] == CR && inputBuffer[j + 3] == LF)
                  {
                     break;// CRLF + CRLF
                  }
                  else
                  {//CRLF + (SP/HT) 是上一个头域的续行[可以跳过]
                     byte b2 = inputBuffer[j + 2];
                     // A CRLF followed by SP or HT is a folded continuation, so the scan goes on
                     // and the value range will contain that CRLF and its leading whitespace.
                     if (b2 == SP || b2 == HT)
                     {//1+ follow. move next as test char
                        continue;
                     }
                  }

                  // Another header line follows; its name starts after this CRLF.
                  followStart = j + 2;
                  break;//CRLF x
               }
            }

            // headerEndIndex is the CR that ends this header, after any folded lines.
            final int headerEndIndex = j;//[headerStartIndex, headerEndIndex] 必须存在

            {//header name: [i, *begin]
               // The name ends at the first ':' or whitespace. In "Foo Bar: x" the name is "Foo",
               // and the colon check below then meets 'B' and fails with code 2030.
               for (; i < headerEndIndex; i++)
               {
                  byte b = inputBuffer[i];
                  if (b == ':' || b == SP || b == HT || b == CR || b == LF)
                  {//endIndexOf('name')
                     break;
                  }
               }

               // A line beginning with ':' or whitespace gives an empty name.
               if (i == headerStartIndex)
               {
                  //invalid header name
                  {//fail
                     codeLocation = 2010;
                     return -1040;
                  }
               }
            }

            final int headerNameEnd = i;

            {//header value(): [*begin, headerEnd]
               {//find ':' symbol
                  // Whitespace, including CR and LF from folding, may sit between the name and
                  // ':'.
                  for (; i < headerEndIndex; i++)
                  {
                     final byte b = inputBuffer[i];

                     if (b == SP || b == HT || b == CR || b == LF)
                     {
                        continue;
                     }
                     //char::'\s*:' check name
                     break;
                  }

                  if (i >= headerEndIndex)
                  {
                     {//fail
                        codeLocation = 2020;
                        return -1040;
                     }
                  }
                  else if (inputBuffer[i] != ':')
                  {
                     {//fail
                        codeLocation = 2030;
                        return -1040;
                     }
                  }
               }

               {//bypass ':' && space
                  // Skips the colon and the value's leading whitespace. Trailing whitespace before
                  // the CR stays in the value.
                  i++;// bypass ':'
                  for (; i < headerEndIndex; i++)
                  {
                     final byte b = inputBuffer[i];

                     if (b == SP || b == HT || b == CR || b == LF)
                     {
                        continue;
                     }

                     break;// char::'\s*[^\s]' check value
                  }
               }

               if (i < headerEndIndex)
               {//may have value
                  //check header name and parse
                  HeaderParser handler = null;
                  {//{{begin -- get value parser
                     final int nameLen = headerNameEnd - headerStartIndex;

                     // The length test runs first, so the byte comparisons up to offset+18 never
                     // read past the name. Matching is ASCII case-insensitive, so "content-type"
                     // also selects contentTypeHandler.
                     if (19 == nameLen && Content_Disposition(headerStartIndex))
                     {
                        handler = dispositionHandler;
                     }
                     else if (12 == nameLen && Content_Type(headerStartIndex))
                     {
                        handler = contentTypeHandler;
                     }
                  }//}}end -- get value parser

                  if (null != handler)
                  {
                     // The handler sees only [i, headerEndIndex); any nonzero return aborts the
                     // whole parse with -1040.
                     int result = handler.parse(inputBuffer, i, headerEndIndex);

                     if (0 != result)
                     {//fail
                        codeLocation = 2040;
                        return -1040;
                     }
                  }
               }
               else
               {//nil value
                  // An empty value becomes a zero-length range at headerEndIndex.
                  i = headerEndIndex;
               }
            }

            //集合添加头域
            if (headerCount < headers.length)
            {
               // Fills the next reusable view. Names and values stay as index ranges, so nothing
               // is copied here.
               HeaderImpl header = headerList[headerCount];
               header.tempBuffer = inputBuffer;
               header.nameStartIndex = headerStartIndex;
               header.nameEndIndex = headerNameEnd;
               header.valueStartIndex = i;
               header.valueEndIndex = headerEndIndex;
               headers[headerCount] = header;
               headerCount++;
            }
            else
            {
               {//fail
                  codeLocation = 2050;
                  return -1060;
               }
            }

            // followStart is positive only when another header line came before the area
            // terminator.
            if (0 < followStart)
            {
               i = followStart;// new header name
            }
            else
            {
               break;
            }
         }
      }

      //}}end -- parse header list

      //Header解析完毕 -- 跳过CRLF + CRLF，转向Body解析
      if (!listener.parsedHeaders(headers, headerCount))
      {//fail
         // The listener rejecting the headers stops parsing with -1050.
         codeLocation = 2060;
         return -1050;
      }

      //移动Header解析指针
      bufferPosition = headerAreaEnd + 4/*CRLF+CRLF*/;
      // bufferPosition now points at the first body byte of the part.
      return 0;
   }

   private int headerParseResult;

   /**
    * 解析Body
    * <br> ⚠要求能完成headerAreaPart的解析
    *
    * @param expectBoundaryLength 期望分界线长度（包括起始'CRLF--'）
    * @return >=0:ok,<0:fail
    */
   private int parseBody(final int expectBoundaryLength, final MFormDataListener listener, final byte[] tempBuffer)
   {
      // Every call starts again at offset; no position is carried over from an earlier call that
      // returned -1010.
      bufferPosition = inputOffset;

      // The first delimiter has no leading CRLF, so "--" + boundary plus the two bytes after it
      // also take expectBoundaryLength bytes: 10 for a 6-byte boundary.
      if (bufferPosition + expectBoundaryLength > inputLength)
      {//check
         return failInsufficientBytes();
      }

      //{{begin -- 分界线检测
      for (int i = 0; i < expectBoundaryLength - /*crlf+*/2; i++)
      {
         // Compares input against sb70_boundary from index 2, which skips the CRLF.
         if (inputBuffer[bufferPosition + i] != sb70_boundary[/*crlf+*/2 + i])
         {//fail
            codeLocation = 3010;
            return -1030;
         }
      }

      //检测判断是否为 -- 字符
      final byte b1 = inputBuffer[bufferPosition + expectBoundaryLength - 2];
      final byte b2 = inputBuffer[bufferPosition + expectBoundaryLength - 1];

      // A closing "--" right after the first delimiter means there are no parts. It returns 0
      // without calling the listener.
      if (b1 == '-' && b2 == '-')
      {//-- close symbol
         return 0;//complete all data
      }

      if (b1 != CR)
      {//fail
         codeLocation = 3020;
         return -1030;
      }

      if (b2 != LF)
      {//fail
         codeLocation = 3030;
         return -1030;
      }
      //}}end -- 分界线检测

      final int tempBufferSize = tempBuffer.length;
      // bufferPosition has not moved, so the first loop pass matches the opening delimiter again
      // from p = 2 and then goes on to parse headers.
      int bufferIndex = 0;//pos

      /**
       * 是否匹配完整分界线（包括前导CRLF）；首个分界线从'--'开始匹配
       */
      boolean parseBoundary = false;

      // Each pass takes one body byte, one delimiter attempt or one header area; the loop exits
      // only through a return.
      for (; ; )
      {
         boolean canParseHeaders = false;

         // Flushes early so a whole delimiter plus its two trailing bytes always fits. With a
         // 200-byte buffer and expectBoundaryLength 10, it flushes once more than 188 bytes are
         // held.
         if (bufferIndex > 0 && tempBufferSize - bufferIndex < expectBoundaryLength + 2)
         {//bodyBuffer full
            if (!listener.readingBodyArea(tempBuffer, bufferIndex))
            {//fail
               codeLocation = 3040;
               return -1050;
            }
            bufferIndex = 0;//move..
         }

         // Bytes before markStartIndex are body data; bytes from here on may belong to a delimiter
         // and are withheld from the listener if the match completes.
         final int markStartIndex = bufferIndex;

         /**
          * 匹配起点
          */
         int p = parseBoundary ? 0 : 2/*CRLF*/;

         //匹配分界线
         for (; p < expectBoundaryLength; )
         {
            if (bufferPosition >= inputLength)
            {
               return failInsufficientBytes();
            }
            final byte byte_i = inputBuffer[bufferPosition++];
            tempBuffer[bufferIndex++] = byte_i;

            // Each byte is stored before it is compared, so a failed match leaves it in tempBuffer
            // as body data.
            if (byte_i == sb70_boundary[p])
            {
               p++;// inc step
               continue;
            }

            // A CR in the middle of a match may start the real delimiter. For
            // "\r\n--Aa\r\n--AaB03x", the second CR fails against 'B', so the bytes before it are
            // flushed and bufferPosition steps back so that CR is read again at p = 0.
            if (0 < p && byte_i == sb70_boundary[0])
            {//possible boundary，交出已缓存数据后重新匹配
               if (!listener.readingBodyArea(tempBuffer, bufferIndex - 1))
               {
                  codeLocation = 3050;
                  return -1050;
               }
               bufferIndex = 0;//move..
               bufferPosition--;//move..
            }
            // Any other mismatch ends the attempt; the bytes read so far count as body data on the
            // next pass.
            break;
         }

         //判断分界线之后是CRLF还是--
         if (p >= expectBoundaryLength)
         {
            // A full delimiter has matched. One or two more bytes decide between a part delimiter,
            // the closing delimiter and plain body data.
            if (bufferPosition >= inputLength)
            {
               return failInsufficientBytes();//等待...
            }
            final byte byte_i = inputBuffer[bufferPosition++];
            tempBuffer[bufferIndex++] = byte_i;

            // If the next byte is neither CR nor '-', nothing happens here and the delimiter-like
            // bytes stay in tempBuffer as body.
            if (byte_i == CR)
            {//配对分界线/CRLF
               if (bufferPosition >= inputLength)
               {
                  return failInsufficientBytes();//等待...
               }

               final byte byte_i1 = inputBuffer[bufferPosition++];
               tempBuffer[bufferIndex++] = byte_i1;

               if (byte_i1 == LF)
               {//CRLF
                  // On the opening delimiter there is no earlier part, so nothing is delivered.
                  if (parseBoundary)
                  {//结束上一个BodyArea
                     // Delivers only the body bytes before the delimiter; the delimiter bytes at
                     // markStartIndex and after are dropped by resetting bufferIndex.
                     if (markStartIndex > 0)
                     {
                        if (!listener.readingBodyArea(tempBuffer, markStartIndex))
                        {//fail
                           codeLocation = 3060;
                           return -1050;
                        }
                     }

                     if (!listener.readBodyArea())
                     {//fail
                        codeLocation = 3070;
                        return -1050;
                     }
                  }

                  // From now on every match starts at p = 0 and needs the leading CRLF.
                  parseBoundary = true;
                  canParseHeaders = true;
                  bufferIndex = 0;
               }
               else if (byte_i1 == sb70_boundary[0])//CR + CR
               {//possible boundary，继续匹配
                  // In delimiter + CR + CR, the second CR may start a new delimiter, so it is
                  // pushed back as with a mid-match CR.
                  if (!listener.readingBodyArea(tempBuffer, bufferIndex - 1))
                  {
                     codeLocation = 3080;
                     return -1050;
                  }
                  bufferIndex = 0;
                  bufferPosition--;//move..
               }
            }
            else if (byte_i == '-')
            {//配对--关闭分界线
               if (bufferPosition >= inputLength)
               {
                  return failInsufficientBytes();//等待...
               }

               final byte byte_i1 = inputBuffer[bufferPosition++];
               tempBuffer[bufferIndex++] = byte_i1;

               if (byte_i1 == '-')
               {//close symbol
                  // The closing delimiter ends the last part: flush pending body bytes, report the
                  // part's end, and finish with 0.
                  if (markStartIndex > 0 && !listener.readingBodyArea(tempBuffer, markStartIndex))
                  {//fail
                     codeLocation = 3090;
                     return -1050;
                  }

                  if (!listener.readBodyArea())
                  {//fail
                     codeLocation = 3100;
                     return -1050;
                  }

                  return 0;//complete all data
               }

               if (byte_i1 == sb70_boundary[0])//- + CR
               {//possible boundary，继续匹配
                  // In delimiter + "-" + CR, the CR is pushed back as the possible start of a
                  // delimiter.
                  if (!listener.readingBodyArea(tempBuffer, bufferIndex - 1))
                  {//fail
                     codeLocation = 3110;
                     return -1050;
                  }
                  bufferIndex = 0;
                  bufferPosition--;//move..
               }
            }
         }

         if (canParseHeaders)
         {//解析HeaderList
            // Steps back onto the CRLF just read, because parseHeaders expects to start on it.
            bufferPosition -= 2/*CRLF*/;

            if (0 != (headerParseResult = parseHeaders(listener)))
            {
               return headerParseResult;
            }

            // Discards the delimiter bytes copied into tempBuffer while matching.
            bufferIndex = 0;// clear temp
         }
      }
   }


   @Override
   public int parse(
           byte[] input,
           int offset,
           int length,

           byte[] boundary,
           int boundaryLength,

           MFormDataListener listener,

           byte[] tempBuffer)
   {
      // Each call clears the previous result and location before any check, so a failed argument
      // check never reports an earlier outcome.
      parsingResult = 0;
      clearCodeLocation();


      //{{{begin -- check in param
      if (null == input)
      {
         codeLocation = 4010;
         parsingResult = -1020;
         return -1020;
      }
      if (0 > offset)
      {
         codeLocation = 4020;
         parsingResult = -1020;
         return -1020;
      }
      if (offset >= input.length)
      {
         codeLocation = 4030;
         parsingResult = -1020;
         return -1020;
      }
      if (0 > length)
      {
         codeLocation = 4040;
         parsingResult = -1020;
         return -1020;
      }
      if (length > input.length)
      {
         codeLocation = 4050;
         parsingResult = -1020;
         return -1020;
      }
      // length is used as an exclusive end index into input, not a byte count, so it must lie
      // above offset and within input.length.
      if (offset >= length)
      {
         codeLocation = 4060;
         parsingResult = -1020;
         return -1020;
      }

      if (null == boundary)
      {
         codeLocation = 4070;
         parsingResult = -1020;
         return -1020;
      }
      // Only boundaries of 5 to boundaryMaxLength (70) bytes are accepted; the upper limit keeps
      // the delimiter within the 74-byte sb70_boundary.
      if (5 > boundaryLength)
      {
         codeLocation = 4080;
         parsingResult = -1020;
         return -1020;
      }
      if (boundaryLength > boundary.length)
      {
         codeLocation = 4090;
         parsingResult = -1020;
         return -1020;
      }
      if (boundaryMaxLength < boundaryLength)
      {//fail
         codeLocation = 4100;
         parsingResult = -1020;
         return -1020;
      }

      if (null == listener)
      {
         codeLocation = 4110;
         parsingResult = -1020;
         return -1020;
      }

      if (null == tempBuffer)
      {
         codeLocation = 4120;
         parsingResult = -1020;
         return -1020;
      }
      // Requires at least 76 bytes: room for the longest delimiter (74) plus the two bytes after
      // it.
      if (tempBuffer.length < tempByteBufferMinLength)
      {
         codeLocation = 4130;
         parsingResult = -1020;
         return -1020;
      }

      //}}}end -- check in param

      int boundarySize = 0;

      {//status reset
         this.inputBuffer = input;
         this.inputOffset = offset;
         this.inputLength = length;


         //{{{begin -- reset Header object
         for (HeaderImpl i : headerList)
         {
            // Clears views left from the previous run so none keeps pointing at the old input
            // array.
            i.nameStartIndex = i.nameEndIndex = 0;
            i.valueStartIndex = i.valueEndIndex = 0;
            i.tempBuffer = null;
         }
         //}}}end -- reset Header object

         {//reset generate boundary
            // boundarySize ends as 4 + boundaryLength, e.g. 10 for "AaB03x". parseBody takes this
            // as the length of a full delimiter including CRLF.
            sb70_boundary[boundarySize++] = CR;
            sb70_boundary[boundarySize++] = LF;
            sb70_boundary[boundarySize++] = '-';
            sb70_boundary[boundarySize++] = '-';

            for (int j = 0; j < boundaryLength; j++)
            {
               sb70_boundary[boundarySize++] = boundary[j];
            }
         }
      }

      // The result is stored so getParsingResult and getParsingResultString can report it later.
      return parsingResult =
              parseBody(boundarySize, listener, tempBuffer);
   }

   @Override
   public int parse(byte[] input, int offset, int length,
                    byte[] boundary, int boundaryLength,
                    MFormDataListener listener)
   {
      // Allocates a new 76-byte buffer on each call. With a 70-byte boundary, 76 − 74 = 2 is the
      // whole margin, so any buffered byte triggers a flush before the next delimiter attempt.
      byte[] tempBuffer = new byte[tempByteBufferMinLength];
      return parse(input, offset, length, boundary, boundaryLength, listener, tempBuffer);
   }


   /**
    * One shared instance of each parser is reused for every matching header in every part;
    * parseHeaders treats a return of 0 as success.
    */
   private final ContentDispositionParser dispositionHandler = new ContentDispositionParser();
   private final ContentTypeParser contentTypeHandler = new ContentTypeParser();


   /**
    * check name by char
    */
   private boolean Content_Disposition(final int offset)
   {
      // ASCII case-insensitive check that the 19 bytes at offset spell Content-Disposition. The
      // caller has already confirmed the name is exactly 19 bytes.
      if (
              (
                      (inputBuffer[offset + 0] == 'c' || inputBuffer[offset + 0] == 'C')

                              &&

                              (inputBuffer[offset + 1] == 'o' || inputBuffer[offset + 1] == 'O')
                              &&
                              (inputBuffer[offset + 2] == 'n' || inputBuffer[offset + 2] == 'N')
                              &&
                              (inputBuffer[offset + 3] == 't' || inputBuffer[offset + 3] == 'T')
                              &&
                              (inputBuffer[offset + 4] == 'e' || inputBuffer[offset + 4] == 'E')
                              &&
                              (inputBuffer[offset + 5] == 'n' || inputBuffer[offset + 5] == 'N')
                              &&
                              (inputBuffer[offset + 6] == 't' || inputBuffer[offset + 6] == 'T')

                              &&

                              inputBuffer[offset + 7] == '-'

                              &&

                              (inputBuffer[offset + 8] == 'd' || inputBuffer[offset + 8] == 'D')
                              &&
                              (inputBuffer[offset + 9] == 'i' || inputBuffer[offset + 9] == 'I')
                              &&
                              (inputBuffer[offset + 10] == 's' || inputBuffer[offset + 10] == 'S')
                              &&
                              (inputBuffer[offset + 11] == 'p' || inputBuffer[offset + 11] == 'P')
                              &&
                              (inputBuffer[offset + 12] == 'o' || inputBuffer[offset + 12] == 'O')
                              &&
                              (inputBuffer[offset + 13] == 's' || inputBuffer[offset + 13] == 'S')
                              &&
                              (inputBuffer[offset + 14] == 'i' || inputBuffer[offset + 14] == 'I')
                              &&
                              (inputBuffer[offset + 15] == 't' || inputBuffer[offset + 15] == 'T')
                              &&
                              (inputBuffer[offset + 16] == 'i' || inputBuffer[offset + 16] == 'I')
                              &&
                              (inputBuffer[offset + 17] == 'o' || inputBuffer[offset + 17] == 'O')
                              &&
                              (inputBuffer[offset + 18] == 'n' || inputBuffer[offset + 18] == 'N')

              )
      )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Same check for the 12-byte name Content-Type; the caller has already confirmed the length.
    */
   private boolean Content_Type(final int offset)
   {
      if (
              (
                      (inputBuffer[offset + 0] == 'c' || inputBuffer[offset + 0] == 'C')

                              &&

                              (inputBuffer[offset + 1] == 'o' || inputBuffer[offset + 1] == 'O')
                              &&
                              (inputBuffer[offset + 2] == 'n' || inputBuffer[offset + 2] == 'N')
                              &&
                              (inputBuffer[offset + 3] == 't' || inputBuffer[offset + 3] == 'T')
                              &&
                              (inputBuffer[offset + 4] == 'e' || inputBuffer[offset + 4] == 'E')
                              &&
                              (inputBuffer[offset + 5] == 'n' || inputBuffer[offset + 5] == 'N')
                              &&
                              (inputBuffer[offset + 6] == 't' || inputBuffer[offset + 6] == 'T')

                              &&

                              inputBuffer[offset + 7] == '-'

                              &&

                              (inputBuffer[offset + 8] == 't' || inputBuffer[offset + 8] == 'T')
                              &&
                              (inputBuffer[offset + 9] == 'y' || inputBuffer[offset + 9] == 'Y')
                              &&
                              (inputBuffer[offset + 10] == 'p' || inputBuffer[offset + 10] == 'P')
                              &&
                              (inputBuffer[offset + 11] == 'e' || inputBuffer[offset + 11] == 'E')

              )
      )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

}
