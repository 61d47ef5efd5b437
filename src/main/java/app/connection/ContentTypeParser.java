/*
 * Parses a Content-Type header value of the form type/subtype followed by optional ;name=value
 * parameters, working in place over the inherited data buffer between pos and endPos. parseValue
 * walks the bytes with the inherited skipSpaces, parseToken and parseQuotedString helpers. It
 * flags whether the media type is application/x-www-form-urlencoded or multipart/form-data, and
 * records the byte range of a boundary parameter value. resetState clears these results between
 * values. isOpen, isEnd, getPosition and read then expose the two flags, the boundary length and
 * the boundary bytes to Stream callers.
 */
package app.connection;

import qhs.codec.Stream;
import qhs.utils.Tool;

/**
 * Content-Type解析结果
 */
public class ContentTypeParser extends HeaderValueParser implements Stream {
    private boolean urlEncoded = false;
    private boolean multipart = false;
    /**
     * Offsets into data of the boundary value; both stay 0 when no boundary value was seen, which
     * getPosition reports as length 0.
     */
    private int valueStart = 0;
    private int valueEnd = 0;

    @Override
    protected void resetState() {
        urlEncoded = false;
        multipart = false;
        valueStart = 0;
        valueEnd = 0;
    }

    /**
     * Returns 0 on success or a negative code: -2000 for type or subtype, -2003 for a parameter
     * name, -2001 for a missing '=', -2004 just after '=', and -2002 for a parameter value.
     * codeLocation names the exact failing check and is cleared on success. Reaching the end of
     * the value right after the subtype, a name or a value counts as success.
     */
    @Override
    protected int parseValue() {
        // type/subtype[; parameter=value]
        int typeStart, typeEnd, subtypeStart, subtypeEnd;
        int keyStart, keyEnd, valueStartPos, valueEndPos;
        byte ch;
        int ret;

        // OWS
        ch = data[pos];
        // Leading OWS is only skipped when present; skipSpaces returns the next byte, or a
        // negative value when it fails.
        if (ch==SP || ch==CR || ch==LF || ch==HT) {
            ret = skipSpaces(ch);
            if(ret<0){
                codeLocation=7005;
                return ParsingResult_INVALID_HEADER_VALUE;
            }
            ch=(byte)ret;
        }

        typeStart = pos;
        // Unlike the subtype below, no end-of-value result is accepted here, so a type must be
        // followed by '/'.
        ret = parseToken(ch);
        if (ret < 0) {
            codeLocation=7010;
            return -2000;// type错误
        }
        typeEnd = pos;

        // /
        ch = currentByte;
        // Whitespace between the type and '/' is allowed; anything else fails with location 7030.
        if (ch != ((byte) '/')) {
            // OWS
            ret=skipSpaces(ch);
            if(ret<0){
                codeLocation=7020;
                return -2000;// /错误
            }
            ch=(byte)ret;
            // [/]
            if (ch != ((byte) '/')) {
                codeLocation=7030;
                return -2000;// /错误
            }
        }
        // Steps past '/'; a value that ends right there has no subtype and fails.
        pos++;
        if(pos>=endPos){
            codeLocation=7035;
            return -2000;
        }

        ch = data[pos];
        // OWS
        if (ch==SP || ch==CR || ch==LF || ch==HT) {
            ret = skipSpaces(ch);
            if(ret<0){
                codeLocation=7040;
                return -2000;
            }
            ch=(byte) ret;
        }
        subtypeStart = pos;
        ret = parseToken(ch);
        if (ret < 0 && ret!=ParsingResult_REACH_VALUE_END) {
            codeLocation=7050;
            return -2000; // subtype错误
        }
        subtypeEnd = pos;

        // 检查是否是application/x-www-form-urlencoded
        if ((typeEnd - typeStart == 11) && (subtypeEnd - subtypeStart == 21)) {
            if (data[typeStart] == 'a' && data[typeStart + 1] == 'p' && data[typeStart + 2] == 'p'
                    && data[typeStart + 3] == 'l' && data[typeStart + 4] == 'i' && data[typeStart + 5] == 'c'
                    && data[typeStart + 6] == 'a' && data[typeStart+ 7] == 't' && data[typeStart + 8] == 'i'
                    && data[typeStart+ 9] == 'o' && data[typeStart + 10] == 'n'
                    && data[subtypeStart] == 'x' && data[subtypeStart + 1] == '-' && data[subtypeStart + 2] == 'w'
                    && data[subtypeStart + 3] == 'w' && data[subtypeStart + 4] == 'w' && data[subtypeStart + 5] == '-'
                    && data[subtypeStart + 6] == 'f' && data[subtypeStart + 7] == 'o' && data[subtypeStart + 8] == 'r'
                    && data[subtypeStart + 9] == 'm' && data[subtypeStart + 10] == '-' && data[subtypeStart + 11] == 'u'
                    && data[subtypeStart + 12] == 'r' && data[subtypeStart + 13] == 'l' && data[subtypeStart + 14] == 'e'
                    && data[subtypeStart + 15] == 'n' && data[subtypeStart + 16] == 'c' && data[subtypeStart + 17] == 'o'
                    && data[subtypeStart + 18] == 'd' && data[subtypeStart + 19] == 'e' && data[subtypeStart + 20] == 'd') {
                urlEncoded=true;
            }
        }
        // 检查是否是multipart/form-data
        else if ((typeEnd - typeStart == 9) && (subtypeEnd - subtypeStart == 9)) {
            if (data[typeStart] == 'm' && data[typeStart + 1] == 'u' && data[typeStart + 2] == 'l'
                    && data[typeStart + 3] == 't' && data[typeStart + 4] == 'i' && data[typeStart + 5] == 'p'
                    && data[typeStart + 6] == 'a' && data[typeStart+ 7] == 'r' && data[typeStart + 8] == 't'
                    && data[subtypeStart] == 'f' && data[subtypeStart + 1] == 'o' && data[subtypeStart + 2] == 'r'
                    && data[subtypeStart + 3] == 'm' && data[subtypeStart + 4] == '-' && data[subtypeStart + 5] == 'd'
                    && data[subtypeStart + 6] == 'a' && data[subtypeStart + 7] == 't' && data[subtypeStart + 8] == 'a') {
                multipart=true;
            }
        }

        // The value ended right after the subtype, so there are no parameters and the flags
        // already set are the result.
        if(ret==ParsingResult_REACH_VALUE_END){
            clearCodeLocation();
            return 0;
        }
        // After the subtype only whitespace and then ';' may follow; if whitespace skipping fails
        // here, the value is treated as complete and 0 is returned.
        ch = currentByte;
        // 解析可选的参数部分
        if (ch != ((byte) ';')) {
            // OWS
            if (ch==SP || ch==CR || ch==LF || ch==HT) {
                ret = skipSpaces(ch);
                if(ret<0){
                    clearCodeLocation();
                    return 0;
                }
                ch=(byte) ret;
            }
            if(ch!=';'){
                codeLocation=7060;
                return -2000;
            }
        }
        // Each pass handles one parameter and starts with pos on a ';'. A ';' with nothing after
        // it fails with -2003.
        while (true) {
            pos++; // 跳过;
            if(pos>=endPos){
                codeLocation=7065;
                return -2003;
            }
            ch = data[pos];
            // OWS
            if (ch==SP || ch==CR || ch==LF || ch==HT) {
                ret = skipSpaces(ch);
                if(ret<0){
                    codeLocation=7070;
                    return -2003;
                }
                ch=(byte) ret;
            }

            keyStart = pos;
            ret = parseToken(ch);
            keyEnd = pos;
            if (ret < 0 && ret!=ParsingResult_REACH_VALUE_END) {
                codeLocation=7080;
                return -2003;
            }

            // Only a parameter named exactly boundary (8 bytes) updates valueStart and valueEnd;
            // other parameters are parsed and discarded.
            boolean boundary = false;
            // 检查是否是boundary参数
            if (((keyEnd - keyStart) == 8) && (data[keyStart] == 'b' && data[keyStart + 1] == 'o'
                    && data[keyStart + 2] == 'u' && data[keyStart + 3] == 'n' && data[keyStart + 4] == 'd'
                    && data[keyStart + 5] == 'a' && data[keyStart + 6] == 'r' && data[keyStart + 7] == 'y')) {
                boundary = true;
            }
            // A boundary name with no value clears any earlier boundary range, so the last
            // boundary parameter decides the result even when it is empty.
            if(ret==ParsingResult_REACH_VALUE_END){
                if(boundary){
                    valueStart = 0;
                    valueEnd = 0;
                }
                clearCodeLocation();
                return 0;
            }

            // A bare name followed by ';' is accepted; the loop continues with pos still on that
            // ';', and the next pass skips it.
            ch = currentByte;
            // OWS
            if (ch==SP || ch==CR || ch==LF || ch==HT) {
                ret = skipSpaces(ch);
                if(ret<0){
                    if(boundary){
                        valueStart = 0;
                        valueEnd = 0;
                    }
                    clearCodeLocation();
                    return 0;
                }
                ch=(byte) ret;
            }

            // ;可选
            if (ch == ((byte) ';')) {
                if(boundary){
                    valueStart = 0;
                    valueEnd = 0;
                }
                continue;
            }
            // [=]
            if (ch != ((byte) '=')) {
                codeLocation=7090;
                return -2001;
            }
            pos++; // 跳过=
            if(pos>=endPos){
                codeLocation=7095;
                return -2004;
            }

            ch = data[pos];
            // OWS
            if (ch==SP || ch==CR || ch==LF || ch==HT) {
                ret = skipSpaces(ch);
                if(ret<0){
                    codeLocation=7100;
                    return -2004;
                }
                ch=(byte) ret;
            }

            // 解析值（token或quoted-string）
            if (ch == '"') {
                // The quotes are left out of the range: if the opening quote is at index 9 and pos
                // ends at 14 after parsing, the value spans 10 to 13, length 3.
                valueStartPos = pos + 1; // 值从开头的引号之后开始
                ret = parseQuotedString(ch);
                if (ret < 0 && ret!=ParsingResult_REACH_VALUE_END) {
                    codeLocation=7110;
                    return -2002;
                }
                valueEndPos = pos - 1; // -1 跳过结尾的引号
            } else {
                valueStartPos = pos;
                ret = parseToken(ch);
                if (ret < 0 && ret!=ParsingResult_REACH_VALUE_END) {
                    codeLocation=7120;
                    return -2002;
                }
                valueEndPos = pos;
            }

            // A later boundary parameter overwrites the range from an earlier one.
            if(boundary){
                valueStart=valueStartPos;
                valueEnd=valueEndPos;
            }

            if(ret==ParsingResult_REACH_VALUE_END){
                clearCodeLocation();
                return 0;
            }

            // Between parameters only ';' is allowed; a second value or stray text fails with
            // location 7130.
            ch = currentByte;
            // OWS
            if (ch==SP || ch==CR || ch==LF || ch==HT) {
                ret = skipSpaces(ch);
                if(ret<0){
                    clearCodeLocation();
                    return 0;
                }
                ch=(byte) ret;
            }

            // ;
            if (ch != ((byte) ';')) {
                codeLocation=7130;
                return -2002;
            }
        }
    }

    /**
     * 检查是否是application/x-www-form-urlencoded
     */
    @Override
    public boolean isOpen() {
        // True only after parseValue matched application/x-www-form-urlencoded; resetState clears
        // it.
        return urlEncoded;
    }
    /**
     * 检查是否是multipart/form-data
     */
    @Override
    public boolean isEnd(){
        // True only after parseValue matched multipart/form-data; resetState clears it.
        return multipart;
    }

    /**
     * 获取boundary值的长度
     */
    @Override
    public int getPosition() {
        // Boundary length in bytes; 0 when no boundary value was found or it was empty, as with
        // boundary="" where start equals end.
        if (valueEnd > valueStart) {
            return valueEnd - valueStart;
        }
        return 0;
    }

    /**
     * 将boundary值复制到buffer中
     */
    @Override
    public int read(byte[] buffer) {
        // Throws when buffer is null or shorter than the boundary length. Otherwise it copies the
        // boundary range of data through Tool.copyBytes and returns that call's result, or returns
        // 0 when there is no boundary.
        if(buffer==null){
            throw new NullPointerException("buffer == null");
        }
        if(valueEnd-valueStart>buffer.length){
            throw new NullPointerException("buffer too short");
        }
        if (valueEnd > valueStart) {
            return Tool.copyBytes(data,valueStart,valueEnd,buffer);
        }
        return 0;
    }
}
