/*
 * Holds a fixed table of 61 HTTP header name/value pairs, numbered 1 to 61 as in the HTTP/2 header
 * compression static table. Lookup by number uses an array whose position equals the number.
 * Lookup by name, or by name and value, binary-searches a second array holding the same entries
 * sorted by name length, name bytes, value length, then value bytes. init does the number lookup,
 * while setDictionary, update and finish all route through process, which records an error code
 * that getErrorCode reports until the next process call overwrites it.
 */
package app.connection;

import java.util.Arrays;

import qhs.codec.StreamCodec;

public class StaticTable implements StreamCodec {
    /**
     * Immutable table entry with name and value stored as bytes in the platform default charset.
     * The CodecResult accessors map onto it: getAvailIn gives the number; getOutBuffer, readInto
     * and getTotalOut give the name; getValueBytes, writeFrom and getStatus give the value; and
     * isFinished reports whether a value is present.
     */
    public static class HeaderField implements StreamCodec.CodecResult {
        private final int index;
        private final byte[] nameBytes;
        private final byte[] valueBytes;

        public HeaderField(int index, String name, String value) {
            this.index = index;
            this.nameBytes = name.getBytes();
            this.valueBytes = value.getBytes();
        }

        @Override
        public int getAvailIn() {
            return this.index;
        }

        @Override
        public byte[] getOutBuffer() {
            // Returns a copy so callers cannot alter the bytes the table searches on.
            return this.nameBytes.clone();
        }

        /**
         * Copies the name into buffer at offset and returns the position just past the last byte
         * written, or -1200 if offset is negative or the name does not fit; e.g. ":method" at
         * offset 3 returns 10.
         */
        @Override
        public int readInto(byte[] buffer, int offset) {
            if (0 <= offset && offset + this.nameBytes.length <= buffer.length) {
                int index = offset;
                for (int i = 0; i < nameBytes.length; ++i) {
                    buffer[index++] = nameBytes[i];
                }
                return index;
            }
            return -1200;
        }

        @Override
        public int getTotalOut() {
            return this.nameBytes.length;
        }

        @Override
        public boolean isFinished() {
            // True only for entries with a non-empty value, e.g. number 2 (":method", "GET") but
            // not number 1 (":authority").
            return this.valueBytes.length > 0;
        }

        @Override
        public byte[] getValueBytes() {
            return this.valueBytes.clone();
        }

        @Override
        public int writeFrom(byte[] buffer, int offset) {
            // Same contract as readInto, applied to the value; "GET" at offset 0 returns 3, and an
            // empty value returns offset unchanged.
            if (0 <= offset && offset + this.valueBytes.length <= buffer.length) {
                int index = offset;
                for (int i = 0; i < valueBytes.length; ++i) {
                    buffer[index++] = valueBytes[i];
                }
                return index;
            }
            return -1200;
        }

        @Override
        public int getStatus() {
            // Value length, e.g. 3 for "GET" and 0 for entries without a value.
            return this.valueBytes.length;
        }
    }

    /**
     * Compares array1 byte by byte, as unsigned values, against array2 starting at offset and
     * returns the first nonzero difference ('a' against 'b' gives -1). array2 must hold
     * array1.length bytes from offset; both callers compare only after matching lengths, which
     * guarantees this.
     */
    private static int compareBytes(byte[] array1, byte[] array2, int offset) {
        for (int i = 0; i < array1.length; ++i) {
            int diff = ((int) array1[i] & 0xFF) - ((int) array2[offset + i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Orders shorter names first, then names bytewise, then shorter values, then values bytewise;
     * so ":path" (5 bytes) sorts before ":method" (7), and ":status" "200" before ":status" "204".
     */
    private static class Comparator implements java.util.Comparator<HeaderField> {
        @Override
        public int compare(HeaderField o1, HeaderField o2) {
            int diff = o1.nameBytes.length - o2.nameBytes.length;
            if (diff == 0) {
                diff = compareBytes(o1.nameBytes, o2.nameBytes, 0);
            }
            if (diff == 0) {
                diff = o1.valueBytes.length - o2.valueBytes.length;
                if (diff == 0) {
                    diff = compareBytes(o1.valueBytes, o2.valueBytes, 0);
                }
            }
            return diff;
        }
    }

    /**
     * Position equals entry number; slot 0 is null after construction.
     */
    private final HeaderField[] entriesByIndex;
    /**
     * Same 61 entry objects as entriesByIndex, sorted for binary search by process.
     */
    private final HeaderField[] entriesByName;
    private final Comparator nameComparator = new Comparator();
    /**
     * 0 after a match, -1000 for invalid bounds, -1100 when no entry matches.
     */
    private int errorCode = 0;

    public StaticTable() {
        this.entriesByIndex = new HeaderField[]{
                new HeaderField(0, "", ""),
                new HeaderField(1, ":authority", ""),
                new HeaderField(2, ":method", "GET"),
                new HeaderField(3, ":method", "POST"),
                new HeaderField(4, ":path", "/"),
                new HeaderField(5, ":path", "/index.html"),
                new HeaderField(6, ":scheme", "http"),
                new HeaderField(7, ":scheme", "https"),
                new HeaderField(8, ":status", "200"),
                new HeaderField(9, ":status", "204"),
                new HeaderField(10, ":status", "206"),
                new HeaderField(11, ":status", "304"),
                new HeaderField(12, ":status", "400"),
                new HeaderField(13, ":status", "404"),
                new HeaderField(14, ":status", "500"),
                new HeaderField(15, "accept-charset", ""),
                new HeaderField(16, "accept-encoding", "gzip, deflate"),
                new HeaderField(17, "accept-language", ""),
                new HeaderField(18, "accept-ranges", ""),
                new HeaderField(19, "accept", ""),
                new HeaderField(20, "access-control-allow-origin", ""),
                new HeaderField(21, "age", ""),
                new HeaderField(22, "allow", ""),
                new HeaderField(23, "authorization", ""),
                new HeaderField(24, "cache-control", ""),
                new HeaderField(25, "content-disposition", ""),
                new HeaderField(26, "content-encoding", ""),
                new HeaderField(27, "content-language", ""),
                new HeaderField(28, "content-length", ""),
                new HeaderField(29, "content-location", ""),
                new HeaderField(30, "content-range", ""),
                new HeaderField(31, "content-type", ""),
                new HeaderField(32, "cookie", ""),
                new HeaderField(33, "date", ""),
                new HeaderField(34, "etag", ""),
                new HeaderField(35, "expect", ""),
                new HeaderField(36, "expires", ""),
                new HeaderField(37, "from", ""),
                new HeaderField(38, "host", ""),
                new HeaderField(39, "if-match", ""),
                new HeaderField(40, "if-modified-since", ""),
                new HeaderField(41, "if-none-match", ""),
                new HeaderField(42, "if-range", ""),
                new HeaderField(43, "if-unmodified-since", ""),
                new HeaderField(44, "last-modified", ""),
                new HeaderField(45, "link", ""),
                new HeaderField(46, "location", ""),
                new HeaderField(47, "max-forwards", ""),
                new HeaderField(48, "proxy-authenticate", ""),
                new HeaderField(49, "proxy-authorization", ""),
                new HeaderField(50, "range", ""),
                new HeaderField(51, "referer", ""),
                new HeaderField(52, "refresh", ""),
                new HeaderField(53, "retry-after", ""),
                new HeaderField(54, "server", ""),
                new HeaderField(55, "set-cookie", ""),
                new HeaderField(56, "strict-transport-security", ""),
                new HeaderField(57, "transfer-encoding", ""),
                new HeaderField(58, "user-agent", ""),
                new HeaderField(59, "vary", ""),
                new HeaderField(60, "via", ""),
                new HeaderField(61, "www-authenticate", "")
        };
        // The literal is already in number order, so this sort changes nothing but guarantees that
        // position equals number.
        Arrays.sort(this.entriesByIndex, new java.util.Comparator<HeaderField>() {
            @Override
            public int compare(HeaderField o1, HeaderField o2) {
                return o1.index - o2.index;
            }
        });
        // Number 0 is not a real entry; clearing it makes init(0) return null and keeps the empty
        // placeholder out of name searches.
        this.entriesByIndex[0] = null;
        this.entriesByName = new HeaderField[this.entriesByIndex.length - 1];
        // Copies entries 1 to 61, so the two arrays share the same HeaderField objects.
        System.arraycopy(this.entriesByIndex, 1, this.entriesByName, 0, this.entriesByName.length);
        // Entries sharing a name, such as the seven ":status" rows, end up adjacent and ordered by
        // value.
        Arrays.sort(this.entriesByName, this.nameComparator);
    }

    public StreamCodec.CodecResult[] getEntriesByIndex() {
        // A new array but the same entries, with null at position 0.
        return this.entriesByIndex.clone();
    }

    public StreamCodec.CodecResult[] getEntriesByName() {
        return this.entriesByName.clone();
    }

    @Override
    public StreamCodec.CodecResult init(int i) {
        // Valid numbers are 0 to 61; 0 and anything outside that range give null.
        if (0 <= i && i < this.entriesByIndex.length) {
            return this.entriesByIndex[i];
        }
        return null;
    }

    @Override
    public StreamCodec.CodecResult process(byte[] in, int start, int end, byte[] value, int valueStart,
                                           int valueEnd) {
        // Cleared first so a stale code from an earlier call is never reported.
        this.errorCode = 0;
        if (start < 0) {
            this.errorCode = -1000;
            return null;
        }
        if (start >= in.length) {
            this.errorCode = -1000;
            return null;
        }
        if (end < 0) {
            this.errorCode = -1000;
            return null;
        }
        if (end > in.length) {
            this.errorCode = -1000;
            return null;
        }
        // The name must be at least one byte, so an empty name is rejected here with -1000.
        if (start >= end) {
            this.errorCode = -1000;
            return null;
        }
        // Computed before the null check; it is only used when value is non-null.
        int valueLength = valueEnd - valueStart;
        // A null value means lookup by name alone, and its bounds are ignored; an empty range
        // (valueStart equal to valueEnd) is allowed and matches entries without a value.
        if (value != null) {
            if (valueStart < 0) {
                this.errorCode = -1000;
                return null;
            }
            if (valueEnd < 0) {
                this.errorCode = -1000;
                return null;
            }
            if (valueEnd > value.length) {
                this.errorCode = -1000;
                return null;
            }
            if (valueStart > valueEnd) {
                this.errorCode = -1000;
                return null;
            }
        }
        int nLen = end - start;
        int beginIndex = 0;
        int endIndex = this.entriesByName.length - 1;
        HeaderField result;
        int i;
        // binary search over the entries sorted by name, then value
        while (beginIndex <= endIndex) {
            // With 61 entries the loop runs at most 6 times.
            i = (endIndex + beginIndex) / 2;
            result = this.entriesByName[i];
            // Applies the same ordering as the sorting comparator, so a negative diff means the
            // entry sorts before the query and the search moves right.
            int diff = result.nameBytes.length - nLen;
            if (diff == 0) {
                diff = StaticTable.compareBytes(result.nameBytes, in, start);
                if (diff == 0) {
                    // A name-only lookup returns whichever entry with that name the midpoints hit
                    // first, not necessarily the lowest-numbered one.
                    if (value == null) {
                        return result;
                    }
                    // Names match but values may differ; the value comparison then decides the
                    // search direction, consistent with the sort.
                    diff = result.valueBytes.length - valueLength;
                    if (diff == 0) {
                        diff = StaticTable.compareBytes(result.valueBytes, value, valueStart);
                        if (diff == 0) {
                            return result;
                        }
                    }
                }
            }
            if (diff < 0) {
                beginIndex = i + 1;
            } else {
                endIndex = i - 1;
            }
        }
        // Reached only when the range narrows to nothing without an exact match.
        this.errorCode = -1100;
        return null;
    }

    @Override
    public StreamCodec.CodecResult setDictionary(byte[] name, byte[] value) {
        // Searches whole arrays; with a null value it passes -1 bounds, which process skips. Name
        // ":method" with value "POST" returns entry 3.
        return process(name, 0, name.length, value, value != null ? 0 : -1, value != null ? value.length : -1);
    }

    @Override
    public StreamCodec.CodecResult update(byte[] b, int off, int len) {
        // Name-only lookup; the third argument reaches process as its exclusive end position.
        return process(b, off, len, null, -1, -1);
    }

    @Override
    public StreamCodec.CodecResult finish(byte[] in) {
        // Name-only lookup over the whole of in.
        return process(in, 0, in.length, null, -1, -1);
    }

    public int getErrorCode() {
        // Reports the result of the most recent process call, so read it before the next lookup.
        return this.errorCode;
    }
}
