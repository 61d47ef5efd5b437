/*
 * Declares a handler that takes a thread context and codec state and returns an int, alongside a
 * timestamp, a reset and Status codes 0 to 4.
 */
package qhs.codec;

import qhs.sys.ThreadAllContext;
import app.connection.CodecState;

public interface PacketHandler {

	int handle(ThreadAllContext context, CodecState state);

	long getTimestamp();

	void reset();
	
	class Status {
		
		public static final int STATUS_0 = 0;
		public static final int STATUS_1 = 1;
		public static final int STATUS_2 = 2;
		public static final int STATUS_3 = 3;
		public static final int STATUS_4 = 4;
	}
}
