/*
 * Declares a cookie parser that reports each parsed name/value pair to a registered Listener as a
 * ValueNode. A ValueNode exposes the name and value bytes, a name comparison, and whether the
 * value was a quoted string; the failure codes extend HeaderParser's.
 */
package qhs.interfaces.headerParser;

public interface CookieParser {

    public interface ValueNode {

        int getNameLength();

        byte[] getName();

        public boolean compareName(byte[] compareValue);

        int getValueLength();

        public byte[] getValue();

        public int getValue(byte[] array);

        public boolean isValueQuotedString();
    }

    public interface Listener {

        public void gotValueNode(ValueNode valueNode);
    }

    public void setListener(Listener listener);

    public Listener getListener();

    public abstract class ParsingResults extends
            HeaderParser.ParsingResults
    {
        public static final int INVALID_NAME = -2010;

        public static final int INVALID_VALUE = -2020;

        public static final int NO_NAME = -2000;
    }
}
