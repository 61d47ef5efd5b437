/*
 * Listener for frame parsing: one callback after each frame header, then per frame type a group of
 * before, numbered parsing and parsed callbacks, plus one call for frames of unknown type. Most
 * callbacks return a boolean; the before hooks and receivedUnknownTypeFrame are void, so they
 * cannot pass a result back.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;

public interface FrameParserListener {

    boolean parsedFrameHeader(int length, int type, int flags, int streamId);

    void beforeParsingHEADERSFrame();

    boolean parsingHEADERSFrame_1(int flags, boolean exclusive, int dependency, int weight);

    boolean parsingHEADERSFrame_2(ByteBuffer buffer);

    boolean parsingHEADERSFrame_3(ByteBuffer buffer);

    boolean parsedHEADERSFrame();

    void beforeParsingDATAFrame();

    boolean parsingDATAFrame_1(int padLength);

    boolean parsingDATAFrame_2(ByteBuffer buffer);

    boolean parsingDATAFrame_3(ByteBuffer buffer);

    boolean parsedDATAFrame();

    /**
     * PRIORITY, RST_STREAM and WINDOW_UPDATE each have a single parsed callback that carries their
     * decoded fields, with no before hook.
     */
    boolean parsedPRIORITYFrame(boolean exclusive, int dependency, int weight);

    boolean parsedRST_STREAMFrame(int errorCode);

    void beforeParsingSETTINGSFrame();

    /**
     * Setting values arrive here as long, while FrameContext.setSettingEntry takes them as int.
     */
    boolean parsingSETTINGSFrame(int id, long value);

    boolean parsedSETTINGSFrame();

    void beforeParsingPUSH_PROMISEFrame();

    boolean parsingPUSH_PROMISEFrame_1(int padLength, int promisedStreamId);

    boolean parsingPUSH_PROMISEFrame_2(ByteBuffer buffer);

    boolean parsingPUSH_PROMISEFrame_3(ByteBuffer buffer);

    boolean parsedPUSH_PROMISEFrame();

    void beforeParsingPINGFrame();

    boolean parsingPINGFrame(ByteBuffer buffer);

    boolean parsedPINGFrame();

    void beforeParsingGOAWAYFrame();

    boolean parsingGOAWAYFrame_1(int lastStreamId, int errorCode);

    boolean parsingGOAWAYFrame_2(ByteBuffer buffer);

    boolean parsedGOAWAYFrame();

    boolean parsedWINDOW_UPDATEFrame(int windowSize);

    void beforeParsingCONTINUATIONFrame();

    boolean parsingCONTINUATIONFrame(ByteBuffer buffer);

    boolean parsedCONTINUATIONFrame();

    void receivedUnknownTypeFrame();

}
