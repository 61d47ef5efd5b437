/*
 * Builds readable debug strings for each HTTP/2 frame type from fields that are already decoded,
 * plus one string describing a Codec's dynamic table. Every frame method takes numbers, lengths
 * and flags, never the raw frame bytes.
 */
package qhs.interfaces;

import qhs.codec.Codec;

public interface DebugStringCreater {

    String createGOAWAYFrameDebugString(
            int flags, int streamId, int lastStreamId, int errorCode, int debugDataLength);

    String createHEADERSFrameDebugString(
            int flags, int streamId,
            int padLength, int exclusive, int dependency, int weight, int headerBlockFragmentLength);

    String createDATAFrameDebugString(int flags, int streamId, int dataLength, int padLength);

    /**
     * Here exclusive is a boolean, while the HEADERS variant above takes it as an int.
     */
    String createPRIORITYFrameDebugString(int flags, int streamId, boolean exclusive, int dependency, int weight);

    String createRST_STREAMFrameDebugString(int streamId, int errorCode);

    /**
     * Settings come as two parallel arrays, ids and values, paired by index.
     */
    String createSETTINGSFrameDebugString(int flags, int streamId, int[] ids, int[] values);

    String createPINGFrameDebugString(int flags, int streamId, int opaqueDataLength);

    String createWINDOW_UPDATEFrameDebugString(int flags, int streamId, int windowSizeIncrement);

    String createCONTINUATIONFrameDebugString(int flags, int streamId, int headerBlockFragmentLength);

    String createPUSH_PROMISEFrameDebugString(int flags, int streamId, int promisedStreamId, int headerBlockFragmentLength);

    String getDynamicTableDebugString(Codec codec);

}
