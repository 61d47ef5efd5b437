/*
 * Retrieves a File by String path or by byte path with a length.
 */
package qhs.interfaces;

public interface FileRetriever {

    boolean whichRetrieve();
    
    File retrieve(String path);

    File retrieve(byte[] path, int length);

    void interrupt();

    boolean isCompleted();

    void clear();

}
