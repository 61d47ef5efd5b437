/*
 * File handle with size, modification time, seeking, reads into a ByteBuffer, optional direct
 * sending to a Socket, and closing.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;

public interface File {

    long size();

    long lastModified();

    void seek(long position);

    int read(ByteBuffer bb);

    boolean supportSendFile();

    long sendFile(long position, long bytes, Socket socket);

    void close();

    boolean isClosed();

}
