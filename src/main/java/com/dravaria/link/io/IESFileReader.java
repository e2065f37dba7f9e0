package com.dravaria.link.io;

import com.dravaria.link.IESException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

/*
*	A FileReader over an IESFile, which is notified when the reader is closed.
*/
public class IESFileReader extends FileReader
{

	private IESFile file;
	
	/*
	*	Creates a new FileReader, given the file to read.
	*	
	*	@param file		the File to read.
	*	
	*/
	public IESFileReader(IESFile file) throws IESException, FileNotFoundException
	{
		// The FileReader decodes with the platform default charset.
		super(file.getLocalFile());
		this.file = file;	//cache file reference for close-routine
	}
	
	/*
	*	Creates a new FileReader, given the name of the file to read.
	*	
	*	@param fileName		the name of the file to read.
	*	
	*/
	public IESFileReader(String fileName) throws IESException, FileNotFoundException
	{
		// A null name is passed on as a null IESFile, so it fails with NullPointerException at
		// file.getLocalFile() rather than inside the IESFile constructor.
		this((fileName == null ? null : new IESFile(fileName)));
	}
	
	/*
	*	Reads a single character.	This method will block until a character is available, an I/O error occurs, or the end of the stream is reached.
	*	
	*	@return		the character read, as an integer in the range 0 to 65535 (0x00-0xffff), or -1 if the end of the stream has been reached.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int read() throws IOException
	{
		return super.read();
	}
	
	/*
	*	Reads characters into a portion of an array. This method will block until some input is available, an I/O error occurs, or the end of the stream is reached.
	*	
	*	@param cbuf		Destination buffer
	*	@param off		Offset at which to start storing characters.
	*	@param len		Maximum number of characters to read
	*	@return		the number of characters read, or -1 if the end of the stream has been reached.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		return super.read(cbuf, off, len);
	}
	
	/*
	*	Read characters into an array. This method will block until some input is available, an I/O error occurs, or the end of the stream is reached.
	*	
	*	@param cbuf		the buffer to receive the contents of the stream.
	*	@return		The number of characters read, or -1 if the end of the stream has been reached.
	*	@throws IOException		if an I/O error occurs.
	*/
	public int read(char[] cbuf) throws IOException
	{
		return super.read(cbuf);
	}
	
	/*
	*	Attempts to read characters into the specified character buffer. The buffer is used as a repository of characters as-is: the only changes made are the results of a put operation. No flipping or rewinding of the buffer is performed.
	*/
	public int read(CharBuffer cb) throws IOException
	{
		return super.read(cb);
	}
	

	/*
	*	Skips characters. This method will block until some characters are available, an I/O error occurs, or the end of the stream is reached.
	*	
	*	@param n		The number of characters to skip
	*	@return		the number of characters actually skipped
	*	@throws IOException		if an I/O error occurs.
	*/
	public long skip(long n) throws IOException
	{
		return super.skip(n);
	}
	
	public void close()
	{
		try
		{
			try
			{
				super.close();
			}finally {
				// Called in the finally, so the IESFile is notified even if closing the reader
				// fails. An exception from closeRead() then replaces the one from super.close().
				file.closeRead();
			}
		}catch (Throwable t) {
			// Checked exceptions from either step leave close() undeclared.
			throw rethrow(t);	//rethrown unchecked, as close() declares no exceptions
		}
	}
	
	/**
	 * With this empty finalizer, an unclosed reader never reaches closeRead().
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
