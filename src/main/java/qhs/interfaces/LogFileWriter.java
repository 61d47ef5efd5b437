package qhs.interfaces;

/**
 * Takes a file path as a String.
 */
public interface LogFileWriter {

    void write(String path);

}
