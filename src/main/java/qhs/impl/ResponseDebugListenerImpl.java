/*
 * Records the response headers and DATA payload size for one HTTP/2 response while reporting each
 * sent frame as a debug line. setup must come first: it clears the recorded headers and byte count
 * and supplies the string creator and outputer, which start as null and are used by every sending
 * callback, so a callback before setup throws NullPointerException. Headers arrive through
 * wroteHeaderOnHeaderBlock and sit in two parallel arrays in arrival order; the getters hand out
 * copies.
 */
package qhs.impl;

import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.ResponseDebugListener;

public class ResponseDebugListenerImpl implements ResponseDebugListener
{
	
	private String[] headerNames = new String[0];
	private String[] headerValues = new String[0];
	
	private int payloadBodyLength = 0;
	
	private DebugStringCreater debugStringCreater = null;
	private DebugOutputer debugOutputer = null;

	public ResponseDebugListenerImpl()
	{
	}
	
	@Override
	public void wroteHeaderOnHeaderBlock(String name, String value)
	{
		// Grows each array by exactly one entry, copying the old ones, so headerNames[k] and
		// headerValues[k] always stay a pair.
		String[] tmp = new String[headerNames.length + 1];
		System.arraycopy(headerNames, 0, tmp, 0, headerNames.length);
		tmp[tmp.length - 1] = name;
		headerNames = tmp;
		
		tmp = new String[headerValues.length + 1];
		System.arraycopy(headerValues, 0, tmp, 0, headerValues.length);
		tmp[tmp.length - 1] = value;
		headerValues = tmp;
	}

	@Override
	public void sendingHEADERFrame(int streamIdentifier, boolean endHeaders, boolean endStream, int length)
	{
		// Builds the HTTP/2 frame flags: END_HEADERS is 0x4 and END_STREAM 0x1, so both set gives
		// 5 and neither gives 0.
		int flags = 0;
		if (endHeaders) flags |= 4; //END_HEADERS
		if (endStream) flags |= 1; //END_STREAM
		String debugString = debugStringCreater.createHEADERSFrameDebugString(
		flags, streamIdentifier, -1, -1, -1, -1, length);
		// Each line is tagged with the current thread's id, so output from several connections can
		// be told apart.
		debugOutputer.outputSendingFrame(Thread.currentThread().getId(), debugString);
	}

	@Override
	public void sendingCONTINUATIONFrame(int streamIdentifier, boolean endHeaders, boolean endStream, int length)
	{
		int flags = 0;
		if (endHeaders) flags |= 4; //END_HEADERS
		if (endStream) flags |= 1; //END_STREAM
		String debugString = debugStringCreater.createCONTINUATIONFrameDebugString(
		flags, streamIdentifier, length);
		debugOutputer.outputSendingFrame(Thread.currentThread().getId(), debugString);
	}

	@Override
	public void sendingDATAFrame(int streamIdentifier, boolean endStream, int length)
	{
		int flags = 0;
		if (endStream) flags |= 1; //END_STREAM
		String debugString = debugStringCreater.createDATAFrameDebugString(
		flags, streamIdentifier, length, -1);
		debugOutputer.outputSendingFrame(Thread.currentThread().getId(), debugString);
		// Only DATA frame lengths are summed, so getPayloadBodyLength counts body bytes sent since
		// the last setup, not header bytes.
		payloadBodyLength += length;
	}

	public void setup(DebugStringCreater debugStringCreater, DebugOutputer debugOutputer)
	{
		headerNames = new String[0];
		headerValues = new String[0];
		
		payloadBodyLength = 0;

		this.debugStringCreater = debugStringCreater;
		this.debugOutputer = debugOutputer;
	}

	public String[] getHeaderNames()
	{
		// clone returns a copy, so a caller cannot change the recorded headers through the
		// returned array.
		return headerNames.clone();
	}

	public String[] getHeaderValues()
	{
		return headerValues.clone();
	}

	public int getPayloadBodyLength()
	{
		return payloadBodyLength;
	}

}
