/*
 * Parses multipart form data from a content range plus bytes that were already buffered, and
 * reports through an MFormDataListener. Results are int codes from ParsingResults and can also be
 * read as a string.
 */
package qhs.interfaces;

public interface MFormDataParser {

    int getParsingResult();

    String getParsingResultString();

    int parse(byte[] content, int contentOffset, int contentEnd, byte[] bufferedContent, int bufferedContentLength, MFormDataListener listener, byte[] boundary);

    int parse(byte[] content, int contentOffset, int contentEnd, byte[] bufferedContent, int bufferedContentLength, MFormDataListener listener);

    /**
     * Exposes a header's name and value either as arrays or written into a given buffer at an
     * offset, together with their lengths.
     */
    interface Header {

        byte[] getName();

        int getName(byte[] buffer, int offset);

        int getNameLength();

        boolean hasValue();

        byte[] getValue();

        int getValue(byte[] buffer, int offset);

        int getValueLength();

    }

    final class ParsingResults {
        /**
         * OK is zero and every failure code is negative, spaced by ten from -1010 to -1070, so any
         * result below zero signals an error.
         */
        public static final int OK = 0;
        public static final int BYTES_NOT_ENOUGH = -1010;
        public static final int INVALID_PARAMETER_VALUE = -1020;
        public static final int INVALID_BOUNDARY = -1030;
        public static final int INVALID_HEADER_AREA = -1040;
        public static final int BREAKED_PARSING = -1050;
        public static final int TOO_MANY_HEADERS_IN_HEADER_AREA = -1060;
        public static final int BUFFER_TOO_SMALL = -1070;
    }

}
