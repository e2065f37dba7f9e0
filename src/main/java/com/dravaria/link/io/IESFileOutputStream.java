package com.dravaria.link.io;

import com.dravaria.link.IESException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
	A FileOutputStream over an IESFile, which is notified when the stream is closed.
*/
public class IESFileOutputStream extends FileOutputStream
{
	private IESFile file = null;
	
	/*
	*	Create an IESFileOutputStream.
	*	
	*	@param file
	*	
	*/
	public IESFileOutputStream(IESFile file) throws IESException, FileNotFoundException
	{
		// Defaults to overwriting the file from its start rather than appending.
		this(file, false);
	}
	
	/*
	*	Create an IESFileOutputStream.
	*	
	*	@param file
	*	@param append
	*	
	*/
	public IESFileOutputStream(IESFile file, boolean append) throws IESException, FileNotFoundException
	{
		// getLocalFile() runs before the field is set, so a failure here leaves no stream and no
		// pending closeWritten().
		super(file.getLocalFile(), append);
		this.file = file;
	}
	
	/*
	*	Create an IESFileOutputStream.
	*	
	*	@param filePath
	*	
	*/
	public IESFileOutputStream(String filePath) throws IESException, FileNotFoundException
	{
		this(filePath, false);
	}
	
	/*
	*	Create an IESFileOutputStream.
	*	
	*	@param filePath
	*	@param append
	*	
	*/
	public IESFileOutputStream(String filePath, boolean append) throws IESException, FileNotFoundException
	{
		this(new IESFile(filePath), append);
	}
	
	/*
	*	Writes b.length bytes from the specified byte array to this file output stream.
	*	
	*	@param b	the data.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(byte[] b) throws IOException
	{
		super.write(b);
	}

	/*
	*	Writes len bytes from the specified byte array starting at off to this file output stream.
	*	
	*	@param b	the data.
	*	@param off	the start offset in the data.
	*	@param len	the number of bytes to write.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(byte[] b, int off, int len) throws IOException
	{
		super.write(b, off, len);
	}
	
	/*
	*	Writes the specified byte to this file output stream.
	*
	*	@param b	the byte to be written.
	*	@throws IOException		if an I/O error occurs.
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
				super.close();
			}finally {
				// Runs even when super.close() throws, so the IESFile always learns of the write.
				// A failure here replaces any exception from the close.
				file.closeWritten();
			}
		}catch (Throwable t) {
			// A checked IOException escapes although close() declares none.
			throw rethrow(t);	//rethrown unchecked, as close() declares no exceptions
		}
	}
	
	public void flush() throws IOException
	{
		super.flush();
	}
	
	/**
	 * The empty finalizer means closeWritten() happens only on an explicit close().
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
