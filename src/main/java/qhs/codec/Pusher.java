/*
 * Declares pushing input bytes with a thread context, yielding a PushResult, then a finish call;
 * ResultCodes lists nine non-negative codes from 0 to 8.
 */
package qhs.codec;

import qhs.sys.PushResult;
import qhs.sys.ThreadAllContext;

public interface Pusher {

	PushResult push(ThreadAllContext allContext, byte[] input);

	void finish();

	class ResultCodes {

		public static final int RESULT_0 = 0;
		public static final int RESULT_1 = 1;
		public static final int RESULT_2 = 2;
		public static final int RESULT_3 = 3;
		public static final int RESULT_4 = 4;
		public static final int RESULT_5 = 5;
		public static final int RESULT_6 = 6;
		public static final int RESULT_7 = 7;
		public static final int RESULT_8 = 8;
	}
}
