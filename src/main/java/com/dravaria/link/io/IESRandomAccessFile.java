package com.dravaria.link.io;

import com.dravaria.link.IESException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile over an IESFile, which is notified when the file is closed. The notification
 * is always closeWritten(), even for mode "r".
 */
public class IESRandomAccessFile extends RandomAccessFile
{
	private IESFile file = null;
	
	/*
	*	Creates a random access file stream to read from, and optionally to write to, the file specified by the File argument.
	*
	*/
	public IESRandomAccessFile(IESFile file, String mode) throws IESException, FileNotFoundException
	{
		// mode goes straight to RandomAccessFile, which takes "r", "rw", "rws" or "rwd" and throws
		// IllegalArgumentException otherwise. The "rw" modes create a missing file.
		super(file.getLocalFile(), mode);
		this.file = file;	//cache file for close
	}
	
	/*
	*	Creates a random access file stream to read from, and optionally to write to, a file with the specified name.
	*
	*/
	public IESRandomAccessFile(String fileName, String mode) throws IESException, FileNotFoundException
	{
		// The IESFile is built from the name before the mode is checked, so a bad mode fails only
		// after that construction.
		this(new IESFile(fileName), mode);
	}
	
	/*
	*	Returns the current offset in this file.
	*
	*	@return		the offset from the beginning of the file, in bytes, at which the next read or write occurs.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public long getFilePointer() throws IOException
	{
		return super.getFilePointer();
	}
	
	/*
	*	Returns the length of this file.
	*
	*	@return		the length of this file, measured in bytes.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public long length() throws IOException
	{
		return super.length();
	}
	
	/*
	*	Reads a byte of data from this file.	The byte is returned as an integer in the range 0 to 255 (0x00-0xff).
	*
	*	@return		the next byte of data, or -1 if the end of the file has been reached.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public int read() throws IOException
	{
		return super.read();
	}
	
	/*
	*	Reads up to b.length bytes of data from this file into an array of bytes. This method blocks until at least one byte of input is available.
	*
	*	@param b	the buffer into which the data is read
	*	@return		the total number of bytes read into the buffer, or -1 if there is no more data because the end of this file has been reached.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public int read(byte[] b) throws IOException
	{
		return super.read(b);
	}
	
	/*
	*	Reads up to len bytes of data from this file into an array of bytes. This method blocks until at least one byte of input is available.
	*
	*	@param b	the buffer into which the data is read
	*	@param off	the start offset of the data.
	*	@param len	the number of bytes to read.
	*	@return		the total number of bytes read into the buffer, or -1 if there is no more data because the end of this file has been reached.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public int read(byte[] b, int off, int len) throws IOException
	{
		return super.read(b, off, len);
	}
	
	/*
	*	Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
	*
	*	@param pos	the offset position, measured in bytes from the beginning of the file, at which to set the file pointer.
	*	@throws IOException		if pos is less than 0 or if an I/O error occurs.
	*	
	*/
	public void seek(long pos) throws IOException
	{
		// A negative pos throws. Seeking past the end does not change the length until a byte is
		// written there.
		super.seek(pos);
	}
	
	/*
	*	Sets the length of this file.
	*
	*	@param newLength	the desired length of the file
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public void setLength(long newLength) throws IOException
	{
		// Shrinking cuts the file and pulls a pointer beyond the new end back to it. Growing
		// leaves the added bytes' contents undefined.
		super.setLength(newLength);
	}
	
	/*
	*	Attempts to skip over n bytes of input discarding the skipped bytes.
	*	
	*	This method blocks until the specified number of bytes have been skipped, end of file is reached, or an exception is thrown.
	*
	*	@param n	the number of bytes to be skipped.
	*	@return		the actual number of bytes skipped.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public int skipBytes(int n) throws IOException
	{
		// A zero or negative n skips nothing. Reaching end of file returns a smaller count rather
		// than throwing.
		return super.skipBytes(n);
	}
	
	/*
	*	Writes b.length bytes from the specified byte array to this file, starting at the current file pointer.
	*
	*	@param b	the data.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public void write(byte[] b) throws IOException
	{
		super.write(b);
	}
	
	/*
	*	Writes len bytes from the specified byte array starting at offset off to this file.
	*
	*	@param b	the data.
	*	@param off	the start offset in the data.
	*	@param len	the number of bytes to write.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public void write(byte[] b, int off, int len) throws IOException
	{
		super.write(b, off, len);
	}
	
	/*
	*	Writes the specified byte to this file.	The write starts at the current file pointer.
	*
	*	@param b	the byte to be written.
	*	@throws IOException		if an I/O error occurs.
	*	
	*/
	public void write(int b) throws IOException
	{
		super.write(b);
	}
	
	public void close()
	{
		try
		{
			try
			{
				// Closing the channel releases the descriptor. The finally then reports
				// closeWritten() whether this succeeds or fails.
				super.close();	//throws IOE
			}finally {
				file.closeWritten();
			}
		}catch (Throwable t) {
			// Any failure from either step escapes unchecked. One from closeWritten() replaces one
			// from super.close().
			throw rethrow(t);	//rethrown unchecked, as close() declares no exceptions
		}
	}
	
	/**
	 * The empty finalizer means closeWritten() follows only an explicit close().
	 */
	protected void finalize() {}
	
	/*
	*	Throws the given throwable without the compiler requiring it to be declared.
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
}
