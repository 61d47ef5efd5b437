/*
 * Serializes a sec-websocket-protocol header whose value is the subprotocol bytes given to setup.
 * getName and getValue write at a caller's offset and return the offset after the copy, so the two
 * calls can be chained.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_sec_websocket_protocol;

public class ResponseHeader_sec_websocket_protocol_Impl
  implements ResponseHeader_sec_websocket_protocol
{
  
  private final byte[] name = "sec-websocket-protocol".toLowerCase().getBytes();
  private byte[] subprotocol = null;
  
  
  public ResponseHeader_sec_websocket_protocol_Impl(){}
  

  
 
  @Override
  public void setup(byte[] subprotocol){
    // Stores the array reference itself; passing null leaves the value empty.
    this.subprotocol = subprotocol;
  }
  

  
  @Override
  public String getName() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  

  
  @Override
  public int getName(byte[] buffer, int offset)
  {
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
    // With no subprotocol, nothing is written and the offset is returned as passed; otherwise the
    // result is the offset plus the array length.
    if (subprotocol != null) {
      for (byte b : subprotocol)
        buffer[(offset++)] = b;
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
