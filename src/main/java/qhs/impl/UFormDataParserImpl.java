/*
 * Parses form-encoded bytes of the shape name=value&name=value, decoding each name and value into
 * the caller's char buffer and handing it to the listener's gotName or gotValue. parse checks its
 * arguments and parks the data, listener and buffer in fields for parsePairs and decodeComponent,
 * then clears them in finally. Because of this, one parse runs at a time per instance. The result
 * code and a numeric error location stay readable after the call.
 */
package qhs.impl;

import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser;

public class UFormDataParserImpl
  implements UFormDataParser
{
  private byte[] formData = null;
  private char[] tempCharBuffer = null;
  private UFormDataListener listener = null;
  /**
   * 0 on success or a negative code. -10 is set at the start of parse, stays if an exception
   * escapes, and has no message of its own.
   */
  private int parsingResult;
  /**
   * Marks where the last parse stopped: 1000s for argument checks and escaped exceptions, 3000s
   * for decoding, 4000s for pair splitting, and 0 when nothing failed.
   */
  private int errorLocation;
  
  
  public UFormDataParserImpl()
  {
  }
  
  
  public int getErrorLocation() {
    return errorLocation;
  }
  
  
  @Override
  public int getParsingResult() {
    return parsingResult;
  }
  
  
  @Override
  public String getParsingResultString(int code) {
    if (code == -20) return "中断分析过程";
    if (code == -30) return "无效表单数据";
    if (code == -40) return "无效pct-encoded部件";
    if (code == -50) return "name部件太长";
    if (code == -60) return "不存在name部件";
    if (code == -70) return "不存在value部件";
    if (code ==   0) return "ok";
    if (code == -80) return "value部件太长";
    
    return "未知错误";
  }
  

  
  @Override
  public String getParsingResultString()
  {
    return getParsingResultString(parsingResult);
  }
  
  
  /**
   * Stores the failure code and returns -1 for decodeComponent to pass up. A too-long code is
   * rewritten by isName, so buffer overflow reported as -80 becomes -50 for a name.
   */
  private int reason(int code, boolean isName)
  {
    if ((code == -50) || (code == -80)) {
      if (isName) {
        code = -50;
      } else {
        code = -80;
      }
    }
    parsingResult = code;
    return -1;
  }
  
  
  // 解码pct-encoded及UTF-8序列到tempCharBuffer，返回写入的字符数，出错返回-1
  private int decodeComponent(int start, int end, boolean isNamePart)
  {
    char[] v = tempCharBuffer;
    int count = 0;
    int i = start;
    while (i < end)
    {
      boolean hasPercent = false;
      int codePoint;
      int moreCount = 0;
      
      byte c = formData[(i++)];
      decode: {
        // A % must be followed by two hex digits in either case; a missing or non-hex digit fails
        // the whole parse with -40.
        if (c == 37) {
          if (i < end) {
            byte hi = formData[(i++)];
            if ((48 <= hi) && (hi <= 57)) { hi = (byte)(hi - 48);
            }
            else if ((97 <= hi) && (hi <= 102)) { hi = (byte)(hi + 10 - 97);
            }
            else if ((65 <= hi) && (hi <= 70)) { hi = (byte)(hi + 10 - 65); } else {
              errorLocation = 3000;
              return reason(-40, isNamePart);
            }
            if (i < end) {
              byte lo = formData[(i++)];
              if ((48 <= lo) && (lo <= 57)) { lo = (byte)(lo - 48);
              }
              else if ((97 <= lo) && (lo <= 102)) { lo = (byte)(lo + 10 - 97);
              }
              else if ((65 <= lo) && (lo <= 70)) { lo = (byte)(lo + 10 - 65); } else {
                errorLocation = 3002;
                return reason(-40, isNamePart);
              }
              c = (byte)((hi & 0xF) << 4 | lo & 0xF);
            } else {
              errorLocation = 3003;
              return reason(-40, isNamePart);
            }
          } else {
            errorLocation = 3001;
            return reason(-40, isNamePart);
          }
          hasPercent = true;
        } else if ((c < '!') || (c > '~')) {
          codePoint = 65533;
          break decode;
        }
        

        if ((0 <= c) && (c <= 127)) {
          // An unescaped + means a space, while %2B stays a plus sign.
          if ((!hasPercent) && (c == 43)) codePoint = 32; else
            codePoint = c;
        }
        else if (192 == (c & 0xE0)) {
          codePoint = c & 0x1F;
          moreCount = 1;
        } else if (224 == (c & 0xF0)) {
          codePoint = c & 0xF;
          moreCount = 2;
        } else if (240 == (c & 0xF8)) {
          codePoint = c & 0x7;
          moreCount = 3;
        } else if (248 == (c & 0xFC)) {
          codePoint = c & 0x3;
          moreCount = 4;
        } else if (252 == (c & 0xFE)) {
          codePoint = c & 0x1;
          moreCount = 5;
        } else {
          codePoint = 65533;
        }
        
        if (moreCount > 0) {
          int j;
          // Continuation bytes must also be percent-encoded. For example, %E4%B8%AD gives 0xE4 &
          // 0xF = 4, then 4<<6 | 0x38 = 312, then 312<<6 | 0x2D = 20013 (U+4E2D).
          for (j = 0; (j < moreCount) && (i < end); j++) {
            byte c2 = formData[(i++)];
            if (c2 == 37) {
              if (i < end) {
                byte hi2 = formData[(i++)];
                if ((48 <= hi2) && (hi2 <= 57)) { hi2 = (byte)(hi2 - 48);
                }
                else if ((97 <= hi2) && (hi2 <= 102)) { hi2 = (byte)(hi2 + 10 - 97);
                }
                else if ((65 <= hi2) && (hi2 <= 70)) { hi2 = (byte)(hi2 + 10 - 65); } else
                {
                  errorLocation = 3004;
                  return reason(-40, isNamePart);
                }
                if (i < end) {
                  byte lo2 = formData[(i++)];
                  if ((48 <= lo2) && (lo2 <= 57)) { lo2 = (byte)(lo2 - 48);
                  }
                  else if ((97 <= lo2) && (lo2 <= 102)) { lo2 = (byte)(lo2 + 10 - 97);
                  }
                  else if ((65 <= lo2) && (lo2 <= 70)) { lo2 = (byte)(lo2 + 10 - 65); } else
                  {
                    errorLocation = 3006;
                    return reason(-40, isNamePart);
                  }
                  byte ext = (byte)((hi2 & 0xF) << 4 | lo2 & 0xF);
                  if ((ext & 0xC0) == 128) {
                    codePoint = codePoint << 6 | ext & 0x3F;
                  }
                  else {
                    // Not a continuation byte: step back over its three escape bytes so it is
                    // decoded again as its own character, and the broken sequence yields U+FFFD.
                    i -= 3;
                    codePoint = 65533;
                    break;
                  }
                } else {
                  errorLocation = 3007;
                  return reason(-40, isNamePart);
                }
              } else {
                errorLocation = 3005;
                return reason(-40, isNamePart);
              }
            } else {
              // An unescaped byte also ends the sequence and is read again on the next turn.
              i--;
              codePoint = 65533;
              break;
            }
          }
          // Input that ends before all continuation bytes arrive gives U+FFFD, and so does a value
          // above 0x10FFFF.
          if (j < moreCount) {
            codePoint = 65533;
          } else if (codePoint > 1114111)
          {
            codePoint = 65533;
          }
        }
      }
      int length = tempCharBuffer.length;
      if (codePoint <= 65535) {
        if (count >= length) {
          errorLocation = 3008;
          return reason(-80, isNamePart);
        }
        v[(count++)] = ((char)codePoint);
      } else {
        // Code points above 0xFFFF become a surrogate pair; for example, 0x1F600 - 0x10000 =
        // 0xF600 gives 0xD83D and then 0xDE00.
        codePoint -= 65536;
        if (count >= length) {
          errorLocation = 3009;
          return reason(-80, isNamePart);
        }
        v[(count++)] = ((char)(0xD800 | codePoint >> 10));
        if (count >= length) {
          errorLocation = 3010;
          return reason(-80, isNamePart);
        }
        v[(count++)] = ((char)(0xDC00 | codePoint & 0x3FF));
      }
    }
    return count;
  }
  
  
  /**
   * Walks the range one pair at a time, with place at the start of each pair. Returns 0 once the
   * range is used up, or a negative code that is also stored in parsingResult.
   */
  private int parsePairs(int startIndex, int endIndex)
  {
    int place = startIndex;
    while (place < endIndex) {
      int i = place;
      boolean hasEqual = false;
      // Stops at the first = or &, leaving i on that delimiter.
      while (i < endIndex) {
        byte c = formData[(i++)];
        if (c == 61) {
          hasEqual = true;
          i--;
          break;
        }
        if (c == 38) {
          hasEqual = false;
          i--;
          break;
        }
      }
      
      int max;
      // An empty name, as in =1 or the second pair of a&&b, fails with -60.
      if (place >= i) {
        errorLocation = 4002;
        parsingResult = -60;
        return -60;
      }
      if ((max = decodeComponent(place, i, true)) < 0)
        return parsingResult;
      // The listener must use the name before returning, because the value is decoded into the
      // same char buffer; returning false aborts with -20.
      if (!listener.gotName(tempCharBuffer, max)) {
        errorLocation = 4003;
        parsingResult = -20;
        return -20;
      }
      
      // A name without = gets no gotValue call, while name= gets one with length 0.
      if ((hasEqual) && (i < endIndex)) {
        i++;
        int valueStart = i;
        while (i < endIndex) {
          if (formData[(i++)] == 38) {
            i--;
            break;
          }
        }
        
        if (valueStart >= i) {
          max = 0;
        } else if ((max = decodeComponent(valueStart, i, false)) < 0) {
          return parsingResult;
        }
        
        if (!listener.gotValue(tempCharBuffer, max)) {
          errorLocation = 4004;
          parsingResult = -20;
          return -20;
        }
      }
      // Skips the &. A trailing & as in a=1& leaves place equal to endIndex and fails with -60.
      place = i + 1;
      if (place == endIndex) {
        errorLocation = 4005;
        parsingResult = -60;
        return -60;
      }
    }
    
    return 0;
  }
  
  
  @Override
  public int parse(byte[] formData, int startIndex, int endIndex, UFormDataListener listener, char[] tempCharBuffer)
    throws Exception
  {
    errorLocation = 0;
    parsingResult = -10;
    
    // Bad arguments throw NullPointerException with an errorLocation from 1000 to 1090, before the
    // listener is touched.
    if (formData == null) {
      errorLocation = 1000;
      throw new NullPointerException("formData == null");
    }
    if (startIndex < 0) {
      errorLocation = 1010;
      throw new NullPointerException("startIndex < 0");
    }
    if (formData.length <= startIndex) {
      errorLocation = 1020;
      throw new NullPointerException("formData.length <= startIndex");
    }
    if (endIndex <= startIndex) {
      errorLocation = 1030;
      throw new NullPointerException("endIndex <= startIndex");
    }
    if (formData.length < endIndex) {
      errorLocation = 1040;
      throw new NullPointerException("formData.length < endIndex");
    }
    if (listener == null) {
      errorLocation = 1050;
      throw new NullPointerException("listener == null");
    }
    

    if (tempCharBuffer == null) {
      errorLocation = 1080;
      throw new NullPointerException("tempCharBuffer == null");
    }
    if (tempCharBuffer.length == 0) {
      errorLocation = 1090;
      throw new NullPointerException("tempCharBuffer.length == 0");
    }
    try
    {
      this.formData = formData;
      this.listener = listener;
      this.tempCharBuffer = tempCharBuffer;
      return parsingResult = parsePairs(startIndex, endIndex);
    } catch (Exception e) {
      errorLocation = 1100;
      throw e;
    } finally {
      // Drops the references so the instance holds no caller data between calls.
      this.formData = null;
      this.listener = null;
      this.tempCharBuffer = null;
    }
  }
}
