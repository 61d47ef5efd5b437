/*
 * Declares the common parse entry point over a byte range given as buffer, offset and length,
 * returning an int, and the shared result codes that each parser's ParsingResults extends.
 */
package qhs.interfaces.headerParser;

public interface HeaderParser {

    int parse(
            byte[] buf,
            int off,
            int len
    );

    /**
     * OK is zero, and every other code here is negative, in the -1000s.
     */
    abstract class ParsingResults {

        public static final int OK = 0;

        public static final int NULL_PARAMETER_VALUE = -1010;

        public static final int INVALID_PARAMETER_VALUE = -1020;

        public static final int INVALID_HEADER_VALUE = -1030;

        public static final int BYTES_NOT_ENOUGH = -1040;

        public static final int INTEGER_VALUE_TOO_LONG = -1050;

        public static final int NO_NON_NEGATIVE_INTEGER = -1060;

        public static final int NO_TOKEN = -1070;

        public static final int EMPTY_HEADER_VALUE = -1080;

        public static final int REACH_VALUE_END = -1090;
    }
}
