/*
 * Frame-parsing context that holds a ByteBuffer, a Socket and a FrameParserListener, setting
 * entries by id, and the current frame's type, name and completion flag.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;

public interface FrameContext {

    ByteBuffer getBuffer();

    void setBuffer(ByteBuffer buffer);

    Socket getSocket();

    void setSocket(Socket socket);

    FrameParserListener getListener();

    void setListener(FrameParserListener listener);

    void reset();

    int[] getSettingIds();

    void setSettingEntry(int id, int value);

    boolean isFrameComplete();

    int getFrameType();

    String getFrameName();

    /**
     * Status codes: FRAME_PARSED is zero and the others are negative integers from -1 to -8.
     */
    class FrameStatus {
        public static final int FRAME_PARSED = 0;
        /**
         * Every status other than FRAME_PARSED is negative, so a test of result < FRAME_PARSED
         * catches all eight failure codes at once.
         */
        public static final int NO_DATA = -1;
        public static final int CONNECTION_CLOSED = -2;
        public static final int READ_TIMEOUT = -3;
        public static final int FRAME_TOO_LARGE = -4;
        public static final int MALFORMED_FRAME = -5;
        public static final int PARSING_ABORTED = -6;
        public static final int RESULT_MINUS_7 = -7;
        public static final int RESULT_MINUS_8 = -8;
    }

}
