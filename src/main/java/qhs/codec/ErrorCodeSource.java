/*
 * Declares read access to an error response's status code, raw data, buffer and payload, along
 * with methods that copy data in or out. Their int results are defined by implementations.
 */
package qhs.codec;

import qhs.interfaces.headerParser.HeaderParser;

public interface ErrorCodeSource
{
	public int getStatusCode();
	public byte[] getRawData();
	
	public int writeData(byte[] d);
	
	public int getDataLength();
	
	public byte[] getBuffer();
	public boolean matchesPrefix(byte[] prefixBytes);
	public int getErrorCount();
	
	public byte[] getPayload();
	
	public int readPayload(byte[] errorPayloadBuffer);
	
	/** 错误代码常量。 */
	public abstract class ErrorCodes extends HeaderParser.ParsingResults
	{
		/**
		 * Five negative codes, -2000 to -2004, are added to the parsing-result constants inherited
		 * from HeaderParser.ParsingResults.
		 */
		public static final int ERROR_CODE_2000 = -2000;
		
		public static final int ERROR_CODE_2001 = -2001;
		
		public static final int ERROR_CODE_2002 = -2002;
		
		public static final int ERROR_CODE_2003 = -2003;
		
		public static final int ERROR_CODE_2004 = -2004;
		
	}
}
