package qhs.interfaces;

import qhs.codec.Codec;

/**
 * Builds readable debug text for each frame type from the frame's already parsed fields.
 */
public interface DebugStringCreater {

    String createGOAWAYFrameDebugString(
            int length, int flags, int streamId, int lastStreamId, int errorCode);

    String createHEADERSFrameDebugString(
            int length, int flags, int streamId,
            int padLength, int dependency, int weight, int totalHeaderBlockFragmentLength);

    String createDATAFrameDebugString(int length, int flags, int streamId, int padLength);

    String createPRIORITYFrameDebugString(int length, int streamId, boolean exclusive, int dependency, int weight);

    String createRST_STREAMFrameDebugString(int streamId, int errorCode);

    /**
     * The ids and values arrays are taken as parallel, one setting per index.
     */
    String createSETTINGSFrameDebugString(int length, int flags, int[] ids, int[] values);

    String createPINGFrameDebugString(int length, int flags, int data);

    String createWINDOW_UPDATEFrameDebugString(int streamId, int flowId, int windowSize);

    String createCONTINUATIONFrameDebugString(int length, int flags, int streamId);

    String createPUSH_PROMISEFrameDebugString(int length, int flags, int streamId, int promisedStreamId);

    /**
     * Describes the codec's dynamic table rather than a single frame.
     */
    String getDynamicTableDebugString(Codec codec);

}
