package com.dravaria.link.io;

import com.dravaria.link.IESException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
*	A FileInputStream over an IESFile, which is notified when the stream is closed.
*/
public class IESFileInputStream extends FileInputStream
{
	private IESFile file = null;
	
	/*
	*	Create an IESFileInputStream.
	*	
	*	@param file
	*	
	*/
	public IESFileInputStream(IESFile file) throws IESException, FileNotFoundException
	{
		// getLocalFile() runs before the field is set, so if it throws, no stream exists and the
		// IESFile is never told of a close.
		super(file.getLocalFile());
		this.file = file;	//caches file utilization for closing stream
	}
	
	/*
	*	Create an IESFileInputStream.
	*	
	*	@param filePath
	*	
	*/
	public IESFileInputStream(String filePath) throws IESException, FileNotFoundException
	{
		this(new IESFile(filePath));
	}
	
	/*
	*	Reads the next byte of data from the input stream.
	*	
	*	@return the next byte of data, or -1 if the end of the stream is reached.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int read() throws IOException
	{
		return super.read();
	}

	/*
	*	Reads some number of bytes from the input stream and stores them into the buffer array b.
	*	
	*	@param b	the buffer into which the data is read.
	*	@return the total number of bytes read into the buffer, or -1 if there is no more data because the end of this file has been reached.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int read(byte[] b) throws IOException
	{
		return super.read(b);
	}
	
	/*
	*	Reads up to len bytes of data from this input stream into an array of bytes.
	*	
	*	@param b	the buffer into which the data is read.
	*	@param off	the start offset in the destination array b
	*	@param len	the maximum number of bytes read.
	*	@return the total number of bytes read into the buffer, or -1 if there is no more data because the end of this file has been reached.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int read(byte[] b, int off, int len) throws IOException
	{
		return super.read(b, off, len);
	}
	
	/*
	*	Skips over and discards n bytes of data from this input stream.
	*
	*	@param n	the number of bytes to be skipped.
	*	@return the actual number of bytes skipped.
	*	@throws IOException		if an I/O error occurs.
	*/
	public long skip(long n) throws IOException
	{
		return super.skip(n);
	}
	
	/*
	*	Returns an estimate of the number of remaining bytes that can be read (or skipped over) from this input stream without blocking by the next invocation of a method for this input stream.
	*
	*	@return an estimate of the number of remaining bytes that can be read.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int available() throws IOException
	{
		return super.available();
	}
	
	
	public void close()
	{
		try
		{
			try
			{
				// The underlying stream is closed first. The finally still calls closeRead() if
				// that close fails, so the IESFile is notified either way.
				super.close();
			}finally {
				file.closeRead();
			}
		}catch (Throwable t) {
			// A checked IOException from either step escapes unchanged despite the signature. If
			// both steps fail, the exception from closeRead() replaces the one from super.close().
			throw rethrow(t);	//rethrown unchecked, as close() declares no exceptions
		}
	}
	
	/**
	 * This empty body replaces FileInputStream's finalizer, so garbage collection never runs
	 * close() here. closeRead() only follows an explicit close().
	 */
	protected void finalize() {}
	
	/*
	*	Throws the given throwable without the compiler requiring it to be declared.
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original throwable is thrown as it is. The RuntimeException
		// return type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
	
}
