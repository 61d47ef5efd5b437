/*
 * Serializes a location header whose value is the URL bytes given to setup, copying the name and
 * the value into a caller's buffer and returning the offset just past each copy.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_location;

public class ResponseHeader_location_Impl
  implements ResponseHeader_location
{
  private final byte[] name = "location".toLowerCase().getBytes();
  private byte[] url = null;
  
  
  @Override
  public void setup(byte[] url) {
    // Keeps the caller's array itself, so later changes to it show up in the written value.
    this.url = url;
  }
  

  
  @Override
  public String getName() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public int getName(byte[] buffer, int offset) {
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
    // With no URL set, the value is empty and the offset comes back unchanged; -1 means the buffer
    // filled partway through the copy.
    if (url != null) {
      for (byte b : url) {
        if (offset < buffer.length) {
          buffer[(offset++)] = b;
        } else {
          return -1;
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
