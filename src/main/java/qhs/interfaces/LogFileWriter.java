package qhs.interfaces;

/**
 * Writes one line of text to the log.
 */
public interface LogFileWriter {

    void write(String line);

}
