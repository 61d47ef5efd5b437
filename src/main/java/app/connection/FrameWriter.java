/*
 * Writes frames into a ByteBuffer: writeFrame checks the [start, end) payload range, builds flags,
 * writes the header through writeHeader and then copies the bytes, while writeEmptyFrame writes
 * only a header. Each call first zeroes errorCode and clears the code location, so after a false
 * return they describe that call alone.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BlockReader;

/**
 * 写帧数据
 *
 */
public class FrameWriter extends CodecBase implements BlockReader {
    @Override
    public boolean writeFrame(ByteBuffer dest, boolean endHeaders, boolean endStream, int id, byte payload[], int start, int end) {
        errorCode = 0;
        clearCodeLocation();

        if (start < 0) {
            codeLocation = 1010;
            errorCode = -1;
            return false;
        }
        if (start >= payload.length) {
            codeLocation = 1020;
            errorCode = -1;
            return false;
        }
        if (end < 0) {
            codeLocation = 1030;
            errorCode = -1;
            return false;
        }
        if (end > payload.length) {
            codeLocation = 1040;
            errorCode = -1;
            return false;
        }
        // This also rejects an empty range, so writeFrame never writes a zero-length frame.
        if (end <= start) {
            codeLocation = 1050;
            errorCode = -1;
            return false;
        }

        // Example: start 2 and end 7 give 5 payload bytes; endHeaders true with endStream false
        // gives flags 4, and both true give 5.
        int dataLength = end - start;
        int frameLength = dataLength;
        int flags = 0;
        if (endHeaders) {
            flags |= 4;
        }
        if (endStream) {
            flags |= 1;
        }

        // 帧头: 长度、类型 9、标志、流ID
        if (!writeHeader(dest, frameLength, 9, flags, id)) {
            return false;
        }

        // A lack of room sets errorCode -3, which keeps it apart from the -1 used by the range
        // checks above.
        if (dest.remaining() < frameLength) {
            codeLocation = 1060;
            errorCode = -3;
            return false;
        }
        dest.put(payload, start, dataLength);

        return true;
    }

    @Override
    public boolean writeEmptyFrame(ByteBuffer dest, int id) {
        errorCode = 0;
        clearCodeLocation();

        // Flags 5 sets both bits that writeFrame uses, 4 and 1, on a frame with no payload.
        if (!writeHeader(dest, 0, 9, 5, id)) {
            return false;
        }
        return true;
    }
};
