/*
 * Appends text lines to a UTF-8 file and opens and closes the file for every write. write opens
 * the file through tryToCreateFile, which writes a UTF-8 byte order mark when the file is empty.
 * writeToFile then copies the encoded line through a fixed 50-byte buffer and forces each chunk to
 * disk. An optional Listener is told of each open, close, mark and content chunk, and write
 * reports no errors to its caller.
 */
package qhs.sys;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import qhs.interfaces.LogFileWriter;

public class LogFileWriterImpl implements LogFileWriter
{
	public static final int WRITE_BUFFER_SIZE = 50;
	
	private final String filePath;
	/**
	 * Reused for every chunk; callers reach it only through the synchronized write.
	 */
	private final ByteBuffer writeBuffer = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
	private final Listener listener;
	
	public LogFileWriterImpl(String filePath, Listener listener)
	{
		this.filePath = filePath;
		this.listener = listener;
	}
	
	public LogFileWriterImpl(String filePath)
	{
		this(filePath, null);
	}
	
	/**
	 * closedFile fires even when close throws, but only for a non-null channel.
	 */
	private void close(FileChannel fc)
	{
		if (fc != null)
		{
			try
			{
				fc.close();
			}
			catch (Exception ex)
			{
			}
			finally
			{
				if (listener != null)
					listener.closedFile();
			}
		}
	}
	
	private FileChannel tryToCreateFile()
	{
		FileChannel fc = null;
		
		try
		{
			fc = FileChannel.open(Paths.get(filePath), StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.SYNC, StandardOpenOption.WRITE);
			// The size is checked before anything is written, so the mark goes only into a new or
			// empty file.
			boolean empty = fc.size() <= 0;
			
			if (listener != null)
				listener.openedFile(fc);
			
			if (empty)
			{
				// UTF-8 byte order mark
				if (writeToFile(fc, new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, true))
				{
					if (listener != null)
						listener.wroteBOM();
				}
				else
				{
					// Turns a failed mark write into an exception, so the catch block closes the
					// channel and the line is skipped.
					throw new Exception();
				}
			}
			
			return fc;
		}
		catch (Exception ex)
		{
			close(fc);
			
			return null;
		}
	}
	
	/**
	 * A 120-byte line goes out in chunks of 50, 50 and 20, with wroteContent receiving 1, 2 and 3;
	 * preamble suppresses these calls. The first I/O error returns false and leaves earlier chunks
	 * written.
	 */
	private boolean writeToFile(FileChannel fc, byte[] data, boolean preamble)
	{
		try
		{
			int writeBufferSize, off = 0, wroteBlockCount = 0;
			
			while (off < data.length)
			{
				writeBufferSize = writeBuffer.capacity();
				
				if (writeBufferSize > data.length - off)
					writeBufferSize = data.length - off;
				
				writeBuffer.clear();
				writeBuffer.put(data, off, writeBufferSize);
				// Position and limit are set by hand so that write sends only the bytes just put.
				writeBuffer.position(0);
				writeBuffer.limit(writeBufferSize);
				fc.write(writeBuffer);
				fc.force(true);
				off += writeBufferSize;
				
				if (!preamble)
				{
					if (listener != null)
						listener.wroteContent(++wroteBlockCount);
				}
			}
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	@Override
	public synchronized void write(String line)
	{
		FileChannel fc = null;
			
		try
		{
			if ((fc = tryToCreateFile()) != null)
				writeToFile(fc, (line + "\r\n").getBytes("utf-8"), false);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// Runs whether or not the open succeeded; close ignores null.
			close(fc);
		}
	}
	
	public synchronized Listener getListener()
	{
		return listener;
	}
	
	public interface Listener
	{
		void openedFile(FileChannel fc);
		void closedFile();
		void wroteBOM();
		void wroteContent(int wroteBlockCount);
	}
}
