/*
 * Parses a Content-Disposition header value held in the inherited data array, from pos up to
 * endPos. The value is a leading disposition-type token followed by zero or more ';'-separated
 * parameters, and each parameter is a token name that may be followed by '=' and either a token or
 * a quoted-string value. parseValue records only half-open start/end offsets into data: one pair
 * for the type, one for the name parameter's value and one for the filename parameter's value. The
 * getters read those offsets afterwards, so their results depend on the last parseValue run over
 * the current data, and resetState zeroes every offset so all getters report empty.
 */
package qhs.components;

import app.connection.HeaderValueParser;
import qhs.interfaces.headerParser.Content_DispositionParser;
import qhs.utils.Tool;

/**
 * 值解析器
 * (token | quoted string)("Content-Disposition: form-data; name=\"queryObject\"; filename=\"\")
 */
public class ContentDispositionParser extends HeaderValueParser implements Content_DispositionParser {
    /**
     * Half-open [start, end) offsets into data, where start == end (including the reset 0/0) means
     * the part was not found; markStart/markEnd cover the disposition type.
     */
    private int markStart = 0, markEnd = 0;
    private int nameStart = 0, nameEnd = 0;
    private int filenameStart = 0, filenameEnd = 0;
    /**
     * Tags that choose which span, if any, the current parameter's value is stored in; any other
     * parameter name gets UNKNOWN_PARAMETER, and its value is parsed but dropped.
     */
    private static final int NAME_PARAMETER = 0;
    private static final int FILENAME_PARAMETER = 1;
    private static final int UNKNOWN_PARAMETER = -1;

    @Override
    protected void resetState() {
        // Zeroing all six offsets makes a part missing from the next parse read as empty instead
        // of keeping offsets from an earlier value.
        markEnd = markStart = 0;
        nameEnd = nameStart = 0;
        filenameEnd = filenameStart = 0;
    }

    /**
     * Returns 0 on success, which includes a value that ends right after the type or after any
     * complete parameter; each failure sets its own codeLocation and returns a ParsingResults
     * code. Example: for 'form-data; name="a"' starting at offset 0, the type span is [0, 9) and
     * the name span is [17, 18), which covers the single byte a.
     */
    @Override
    protected int parseValue() {
        byte b;
        int code = 0, parameterType;
        // Leading whitespace is skipped once; skipSpaces returns the next byte, or a negative
        // code if input runs out.
        if((SP == (b = data[pos])) || (CR == b) || (LF == b) || (HT == b)) {
            code = skipSpaces(b);
            if (0 <= code) {
                b = (byte)code;
            }
            else {
                codeLocation = 7005;
                return ParsingResult_INVALID_HEADER_VALUE;
            }
        }
        // The type span is read from pos before and after parseToken, so it depends on parseToken
        // advancing pos to the first byte after the token.
        markStart = pos;
        code = parseToken(b);
        markEnd = pos;
        switch (code) {
            case 0 : break;
            // A value that is only a type, such as 'inline', is complete, so parameters are
            // optional.
            case ParsingResult_REACH_VALUE_END : { clearCodeLocation(); return 0; }
            default : {
                codeLocation = 7010;
                return Content_DispositionParser.ParsingResults.INVALID_DISPOSITION_TYPE;
            }
        }
        // currentByte is the byte that stopped the token; the type must be followed by ';',
        // optionally after whitespace, and whitespace that runs to the end of the value is
        // accepted as success.
        if(0x3b != (b = currentByte)) { // 0x3b[;]
            if((SP == b) || (CR == b) || (LF == b) || (HT == b)) {
                code = skipSpaces(b);
                if (ParsingResult_REACH_VALUE_END == code) {
                    clearCodeLocation();
                    return 0;
                }
                b = (byte)code;
            }
            if(0x3b != b) {
                codeLocation = 7020;
                return Content_DispositionParser.ParsingResults.INVALID_DISPOSITION_TYPE;
            }
        }
        // Each pass starts on the ';' that ended the previous step, so ++pos moves onto the first
        // byte of the next parameter.
        while(true) {
            ++pos;
            if(pos < endPos) {
                parameterType = UNKNOWN_PARAMETER;
                if((SP == (b = data[pos])) || (CR == b) || (LF == b) || (HT == b)) {
                    code = skipSpaces(b);
                    if (ParsingResult_REACH_VALUE_END == code) {
                        codeLocation = 7030;
                        return Content_DispositionParser.ParsingResults.NO_PARAMETER_NAME;
                    }
                    b = (byte)code;
                }
                // The name is read with the same token parser as the type, and an empty name (for
                // example ';;' or '; =x') gives NO_PARAMETER_NAME.
                int parameterNameStart = pos;
                code = parseToken(b);
                int parameterNameEnd = pos;
                if (Content_DispositionParser.ParsingResults.NO_TOKEN == code) {
                    codeLocation = 7040;
                    return Content_DispositionParser.ParsingResults.NO_PARAMETER_NAME;
                }
                // Names are compared byte by byte with lowercase ASCII 'name' and, below,
                // 'filename', so 'Name' or 'FILENAME' count as unknown. A match clears the earlier
                // span, so a repeated parameter replaces the earlier value, and a repeat that has
                // no value leaves the span empty.
                if ((4 == (parameterNameEnd - parameterNameStart)) &&
                    (0x6e == data[parameterNameStart]) &&
                    (0x61 == data[parameterNameStart + 1]) &&
                    (0x6d == data[parameterNameStart + 2]) &&
                    (0x65 == data[parameterNameStart + 3])
                ) {
                    parameterType = NAME_PARAMETER;
                    nameEnd = nameStart = 0;
                }
                else if(
                    (8 == (parameterNameEnd - parameterNameStart)) &&
                    (0x66 == data[parameterNameStart]) &&
                    (0x69 == data[parameterNameStart + 1]) &&
                    (0x6c == data[parameterNameStart + 2]) &&
                    (0x65 == data[parameterNameStart + 3]) &&
                    (0x6e == data[parameterNameStart + 4]) &&
                    (0x61 == data[parameterNameStart + 5]) &&
                    (0x6d == data[parameterNameStart + 6]) &&
                    (0x65 == data[parameterNameStart + 7])
                ) {
                    parameterType = FILENAME_PARAMETER;
                    filenameEnd = filenameStart = 0;
                }
                // A bare parameter name at the very end of the value is accepted, and any matched
                // name/filename span stays cleared.
                if(ParsingResult_REACH_VALUE_END == code) {
                    clearCodeLocation();
                    return 0;
                }
                if (
                    (SP == (b = currentByte)) || (CR == b) || (LF == b) || (HT == b)
                ) {
                    code = skipSpaces(b);
                    if (ParsingResult_REACH_VALUE_END == code) {
                        clearCodeLocation();
                        if(NAME_PARAMETER == parameterType){
                            nameEnd = nameStart = 0;
                        }
                        else if(FILENAME_PARAMETER == parameterType) {
                            filenameEnd = filenameStart = 0;
                        }
                        return 0;
                    }
                    b = (byte)code;
                }
                // A name with no '=' that is followed by ';' is allowed and contributes no value.
                if (0x3b == b) {// 0x3b[;]
                    continue;
                }
                else if(0x3d != b) { // 0x3d[=]
                    codeLocation = 7050;
                    return Content_DispositionParser.ParsingResults.INVALID_PARAMETER_NAME;
                }
                int valueStart, valueEnd;
                // If '=' is the last byte there is nothing after it, which falls through to the
                // NO_PARAMETER_VALUE return after this block.
                ++pos;
                if(pos < endPos) {
                    if((SP == (b = data[pos])) || (CR == b) || (LF == b) || (HT == b)) {
                        code = skipSpaces(b);
                        if (ParsingResult_REACH_VALUE_END == code) {
                            codeLocation = 7060;
                            return Content_DispositionParser.ParsingResults.NO_PARAMETER_VALUE;
                        }
                        b = (byte)code;
                    }

                    // A leading double quote (0x22) selects quoted-string parsing. valueStart =
                    // pos + 1 and valueEnd = pos - 1 leave out both quotes, provided the parse
                    // leaves pos just past the closing quote; for example, '"ab"' at pos 10 ends
                    // with pos 14 and gives the span [11, 13).
                    if (0x22 == b) {
                        valueStart = pos + 1;
                        code = parseQuotedString(b);
                        switch (code) {
                            case 0 : valueEnd = pos - 1; break;
                            // Reaching the value end counts as success here, so the span is stored
                            // before returning, because the shared store below the switch would
                            // not run.
                            case ParsingResult_REACH_VALUE_END : {
                                valueEnd = pos - 1;
                                if(NAME_PARAMETER == parameterType){
                                    nameStart = valueStart;
                                    nameEnd = valueEnd;
                                }
                                else if(FILENAME_PARAMETER == parameterType) {
                                    filenameStart = valueStart;
                                    filenameEnd = valueEnd;
                                }
                                clearCodeLocation();
                                return 0;
                            }
                            default : {
                                codeLocation = 7070;
                                return Content_DispositionParser.ParsingResults.INVALID_PARAMETER_VALUE;
                            }
                        }
                    }
                    else {
                        // An unquoted value is a bare token with no delimiters to trim, so its
                        // span is exactly what parseToken moved over.
                        valueStart = pos;
                        code = parseToken(b);
                        switch (code) {
                            case 0 : valueEnd = pos; break;
                            case ParsingResult_REACH_VALUE_END : {
                                valueEnd = pos;
                                if(NAME_PARAMETER == parameterType){
                                    nameStart = valueStart;
                                    nameEnd = valueEnd;
                                }
                                else if(FILENAME_PARAMETER == parameterType) {
                                    filenameStart = valueStart;
                                    filenameEnd = valueEnd;
                                }
                                clearCodeLocation();
                                return 0;
                            }
                            default : {
                                codeLocation = 7080;
                                return Content_DispositionParser.ParsingResults.INVALID_PARAMETER_VALUE;
                            }
                        }
                    }
                    // Only the two known parameter types keep their value span; values of other
                    // parameters are discarded.
                    if(NAME_PARAMETER == parameterType){
                        nameStart = valueStart;
                        nameEnd = valueEnd;
                    }
                    else if(FILENAME_PARAMETER == parameterType) {
                        filenameStart = valueStart;
                        filenameEnd = valueEnd;
                    }
                    // After a value only ';' or trailing whitespace may follow, so anything else,
                    // such as a second token after a space, gives INVALID_PARAMETER_VALUE.
                    if (0x3b == (b = currentByte)) { // 0x3b[;]
                        continue;
                    }
                    if((SP == b) || (CR == b) || (LF == b) || (HT == b)) {
                        code = skipSpaces(b);
                        if (ParsingResult_REACH_VALUE_END == code) {
                            clearCodeLocation();
                            return 0;
                        }
                        b = (byte)code;
                    }
                    if (0x3b == b) { // 0x3b[;]
                        continue;
                    }
                    codeLocation = 7090;
                    return Content_DispositionParser.ParsingResults.INVALID_PARAMETER_VALUE;
                }
                codeLocation = 7055;
                return Content_DispositionParser.ParsingResults.NO_PARAMETER_VALUE;
            }
            // A ';' as the last byte leaves no name to read, so a trailing separator is rejected
            // rather than ignored.
            codeLocation = 7025;
            return Content_DispositionParser.ParsingResults.NO_PARAMETER_NAME;
        }
    }

    @Override
    public int getDispositionTypeLength() {
        // Returns the length of the leading token.
        return markEnd - markStart;
    }

    /**
     * Each call allocates a new array that copies the type bytes; with no recorded type it returns
     * an empty array.
     */
    @Override
    public byte[] getDispositionType() {
        if (markEnd > markStart) {
            int markLength = markEnd - markStart;
            byte[] buffer = new byte[markLength];
            for (int i = 0; i < markLength; ++i) {
                buffer[i] = data[markStart + i];
            }
            return buffer;
        }
        else {
            return new byte[]{};
        }
    }

    /**
     * Returns Tool.copyBytes' result for the type span. A buffer shorter than the type throws
     * NullPointerException rather than an index exception, and an empty type returns 0 without
     * copying.
     */
    @Override
    public int getDispositionType(byte[] buffer) {
        if (null == buffer) {
            throw new NullPointerException("buffer == null");
        }
        if (markEnd - markStart > buffer.length) {
            throw new NullPointerException("buffer too short");
        }
        if (markEnd > markStart) {
            return Tool.copyBytes(data, markStart, markEnd, buffer);
        }
        else {
            return 0;
        }
    }

    @Override
    public int getNameParameterValueLength() {
        return nameEnd - nameStart;
    }

    @Override
    public byte[] getNameParameterValue() {
        if (nameEnd > nameStart) {
            int nameLength = nameEnd - nameStart;
            byte[] buffer = new byte[nameLength];
            for (int i = 0; i < nameLength; ++i) {
                buffer[i] = data[nameStart + i];
            }
            return buffer;
        }
        else {
            return new byte[]{};
        }
    }

    /**
     * The guard tests the whole header span (startPos..endPos) and not the name span. When no name
     * value was recorded its length is 0, so only an empty array compares equal, and an empty
     * header value returns false for every input.
     */
    @Override
    public boolean compareNameParameterValue(byte[] value) {
        if (null == value) {
            throw new NullPointerException("value == null");
        }
        if (endPos > startPos) {
            // Compares for an exact match of the whole name value.
            if ((nameEnd - nameStart) != value.length) {
                return false;
            }
            for (int i = 0, len = value.length; i < len; ++i) {
                if (value[i] != data[i + nameStart]) {
                    return false;
                }
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public int getFilenameParameterValueLength() {
        // Returns the length of the filename value.
        return filenameEnd - filenameStart;
    }

    @Override
    public byte[] getFilenameParameterValue() {
        if (filenameEnd > filenameStart) {
            int filenameLength = filenameEnd - filenameStart;
            byte[] buffer = new byte[filenameLength];
            for (int i = 0; i < filenameLength; ++i) {
                buffer[i] = data[filenameStart + i];
            }
            return buffer;
        }
        else {
            return new byte[]{};
        }
    }

    /**
     * Same contract as getDispositionType(byte[]), applied to the filename span.
     */
    @Override
    public int getFilenameParameterValue(byte[] buffer) {
        if (null == buffer) {
            throw new NullPointerException("buffer == null");
        }
        if ((filenameEnd - filenameStart) > buffer.length) {
            throw new NullPointerException("buffer too short");
        }
        if (filenameEnd > filenameStart) {
            return Tool.copyBytes(data, filenameStart, filenameEnd, buffer);
        }
        else {
            return 0;
        }
    }

    private static void ReadMe() {
        // 匹配分号（;）和等号（=）

    }
}
