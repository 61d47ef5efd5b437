/*
 * Declares what a Content-Disposition header parser exposes: the disposition type and the name and
 * filename parameter values. Each can be read as a length, as a byte array, or copied into a
 * caller's array with an int result. The name value can also be compared with given bytes.
 */
package qhs.interfaces.headerParser;

public interface Content_DispositionParser {

    public abstract int getDispositionTypeLength();

    public abstract byte[] getDispositionType();

    public abstract int getDispositionType(byte[] array);

    public abstract int getNameParameterValueLength();

    public abstract byte[] getNameParameterValue();

    public abstract boolean compareNameParameterValue(
            byte[] comparedValue
            );

    public abstract int getFilenameParameterValueLength();

    public abstract byte[] getFilenameParameterValue();

    public abstract int getFilenameParameterValue(byte[] array);

    /**
     * Adds failure codes for this parser, -2000 down to -2004, below the shared codes in
     * HeaderParser.
     */
    public abstract class ParsingResults
            extends HeaderParser.ParsingResults {

        public static final int INVALID_DISPOSITION_TYPE = -2000;

        public static final int INVALID_PARAMETER_NAME = -2001;

        public static final int INVALID_PARAMETER_VALUE = -2002;

        public static final int NO_PARAMETER_NAME = -2003;

        public static final int NO_PARAMETER_VALUE = -2004;
    }
}
