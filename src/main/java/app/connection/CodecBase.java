/*
 * Base for codecs that keeps the last error code and a numeric code location marking where a
 * failure was detected, and writes a fixed 9-byte frame header into a ByteBuffer. After
 * writeHeader returns false, callers read getErrorCode and getCodeLocation to learn why.
 */
package app.connection;

import java.nio.ByteBuffer;

/**
 * 编解码器基类
 * <p>
 * 包含错误代码、出错位置记录和帧头写入功能。
 */
public class CodecBase {
    /**
     * 错误代码集合
     */
    public static class ErrorCodes {
        /**
         * 操作成功
         */
        public final static int OK = 0;

        /**
         * 无效参数值
         */
        public final static int INVALID_PARAMETER_VALUE = -1;

        /**
         * Socket写入错误
         */
        public final static int SOCKET_WRITE_ERROR = -2;

        /**
         * 缓冲区太小
         */
        public final static int BUFFER_TOO_SMALL = -3;

        /**
         * Padding长度过长
         */
        public final static int PADDING_TOO_LONG = -4;
    }

    /**
     * Numeric marker of the check that failed; 0 means none, and writeHeader sets 10010 when the
     * buffer is too short.
     */
    protected int codeLocation;

    /**
     * 错误代码
     */
    protected int errorCode = ErrorCodes.OK;

    protected void clearCodeLocation(){
        codeLocation=0;
    }

    public int getCodeLocation(){
        return codeLocation;
    }

    public boolean writeHeader(ByteBuffer buf, int length, int type, int flags, int id) {
        // 清除错误
        errorCode = ErrorCodes.OK;
        // Both are reset on every call, so a success does not keep the error from an earlier
        // failure.
        clearCodeLocation();

        // Checked before any put, so a short buffer is left untouched rather than half-written.
        // The 9 bytes are big-endian, and length keeps only its low 24 bits, so 0x012345 is
        // written as 01 23 45.
        if (buf.remaining() < 9) {
            codeLocation=10010;
            errorCode = ErrorCodes.BUFFER_TOO_SMALL;
            return false;
        }

        // 帧头：长度（3字节）+ 类型（1字节）+ 标志（1字节）+ 流ID（4字节）
        buf.put((byte) (length >>> 16 & 0xFF));
        buf.put((byte) (length >>> 8 & 0xFF));
        buf.put((byte) (length & 0xFF));
        buf.put((byte) (type & 0xFF));
        buf.put((byte) (flags & 0xFF));
        buf.put((byte) (id >>> 24 & 0xFF));
        buf.put((byte) (id >>> 16 & 0xFF));
        buf.put((byte) (id >>> 8 & 0xFF));
        buf.put((byte) (id & 0xFF));
        return true;
    }

    /**
     * 获取错误代码
     */
    public int getErrorCode() {
        return errorCode;
    }
}
