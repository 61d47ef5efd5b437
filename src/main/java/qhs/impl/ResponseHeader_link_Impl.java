/*
 * Serializes a header named link into a caller's byte buffer, its value being the byte-array parts
 * appended so far, joined in order. Parts sit in a fixed six-slot array that clearValue empties.
 * getName and getValue each copy at an offset and return the offset just past the copy, so the
 * name and then the value can be written one after another.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_link;

public class ResponseHeader_link_Impl
  implements ResponseHeader_link
{
  private final byte[] name = "link".toLowerCase().getBytes();
  private final byte[][] parts = new byte[6][];
  private int partCount = 0;
  
  
  @Override
  public void appendValuePart(byte[] valuePart)
  {
    // Parts past the sixth are dropped without notice; a null part takes a slot but writes
    // nothing.
    if (partCount < parts.length) { parts[(partCount++)] = valuePart; } // 在value部分添加信息
  }
  
  
  @Override
  public void clearValue()
  {
    // 清空value部分
    for (int i = 0; i < partCount; i++) parts[i] = null;
    partCount = 0;
  }
  
  
  @Override
  public String getName() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public int getName(byte[] buffer, int offset) {
    for (byte b : name) buffer[(offset++)] = b;
    // The returned offset is where the caller's next write starts.
    return offset;
  }
  

  
  @Override
  public String getValue() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public int getValue(byte[] buffer, int offset)
  {
    for (int i = 0; i < partCount; i++) { byte[] bytes;
      if ((bytes = parts[i]) != null) {
        for (byte b : bytes) {
          if (offset < buffer.length) {
            buffer[(offset++)] = b;
          } else {
            // -1 signals that the buffer ran out mid-copy; bytes written before that stay in the
            // buffer.
            return -1;
          }
        }
      }
    }
    return offset;
  }
  
  
  
  @Override
  public String getConfigValue() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public boolean getWriteType()
  {
    return false;
  }
}
