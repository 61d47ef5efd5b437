/*
 * Serializes a sec-websocket-version header with a fixed value, copying the name bytes and the
 * value bytes at a caller's offset and returning the offset after each copy.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_sec_websocket_version;

public class ResponseHeader_sec_websocket_version_Impl
  implements ResponseHeader_sec_websocket_version
{
  
  private final byte[] name = "sec-websocket-version".toLowerCase().getBytes();
  private final byte[] value = Integer.toString(13).getBytes(); // WebSocket协议版本13
  
  
  public ResponseHeader_sec_websocket_version_Impl() {}
  

  
  @Override
  public String getName() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public int getName(byte[] buffer, int offset)
  {
    // The lowercase name is 21 bytes, so this returns offset + 21.
    for (byte b : name) buffer[(offset++)] = b;
    return offset;
  }
  

  
  @Override
  public String getValue() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public int getValue(byte[] buffer, int offset)
  {
    // Writes the two ASCII digits of 13, so the returned offset is the passed one plus 2.
    for (byte b : value) buffer[(offset++)] = b;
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
