package com.dravaria.link.io;

import com.dravaria.link.IESException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/*
*	A FileWriter over an IESFile, which is notified when the writer is closed.
*/
public class IESFileWriter extends FileWriter
{
	private IESFile file;

	/*
	*	Constructs a FileWriter object given a File object.
	*	
	*	@param file 	a File object to write to
	*	@throws IOException			if an I/O error occurs.
	*/
	public IESFileWriter(IESFile file) throws IESException, IOException
	{
		// FileWriter(File) truncates an existing file and encodes with the platform default
		// charset.
		super(file.getLocalFile());
		this.file = file;	//cache file reference for close-routine
	}
	
	/*
	*	Constructs a FileWriter object given a File object. If the second argument is true, then bytes will be written to the end of the file rather than the beginning.
	*	
	*	@param file		File to write to
	*	@param append	if true, then bytes will be written to the end of the file rather than the beginning
	*	@throws IOException		if an I/O error occurs
	*/
	public IESFileWriter(IESFile file, boolean append) throws IESException, IOException
	{
		// getLocalFile() runs before the field is set, so a failing lookup leaves no writer to
		// close.
		super(file.getLocalFile(), append);
		this.file = file;
	}
	
	/*
	*	Constructs a FileWriter object given a file name.
	*	
	*	@param fileName 	String The system-dependent filename.
	*	@throws IOException		if an I/O error occurs.
	*/
	public IESFileWriter(String fileName) throws IESException, IOException
	{
		// Defaults to truncating the file rather than appending.
		this(fileName, false);
	}
	
	/*
	*	Constructs a FileWriter object given a file name and a boolean indicating whether or not to append the data written.
	*	
	*	@param fileName 	String The system-dependent filename.
	*	@param append 	boolean if true, then data will be written to the end of the file rather than the beginning.
	*	@throws IOException		if an I/O error occurs.
	*/
	public IESFileWriter(String fileName, boolean append) throws IESException, IOException
	{
		this(new IESFile(fileName), append);
	}
	
	/*
	*	Write a portion of an array of characters.
	*	
	*	@param cbuf 	Array of characters.
	*	@param off 	Offset from which to start writing characters.
	*	@param len 	Number of characters to write.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		super.write(cbuf, off, len);
	}
	
	/*
	*	Write a single character.
	*	
	*	@param c 	int specifying a character to be written.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(int c) throws IOException
	{
		super.write(c);
	}
	
	/*
	*	Write a portion of a string.
	*	
	*	@param str 	String to be written.
	*	@param off 	Offset from which to start writing characters.
	*	@param len 	Number of characters to be written.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(String str, int off, int len) throws IOException
	{
		super.write(str, off, len);
	}

	/*
	*	Write an array of characters.
	*	
	*	@param cbuf 	Array of characters to be written.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(char[] cbuf) throws IOException
	{
		super.write(cbuf);
	}
	
	/*
	*	Write a string.
	*	
	*	@param str 	String to be written.
	*	@throws IOException		if an I/O error occurs.
	*/
	public void write(String str) throws IOException
	{
		super.write(str);
	}
	
	/*
	*	Appends the specified character to this writer.
	*/
	public Writer append(char c) throws IOException
	{
		// The inherited append returns this writer, so chained calls stay on the IESFileWriter.
		return super.append(c);
	}
	
	/*
	*	Appends the specified character sequence to this writer.
	*/
	public Writer append(CharSequence csq) throws IOException
	{
		return super.append(csq);
	}
	
	/*
	*	Appends a subsequence of the specified character sequence to this writer.
	*/
	public Writer append(CharSequence csq, int start, int end) throws IOException
	{
		return super.append(csq, start, end);
	}
	
	public void close()
	{
		try
		{
			try
			{
				// Flushes buffered characters before closing. An encoding or I/O error here still
				// lets the finally run closeWritten().
				super.close();
			}finally {
				// An exception from closeWritten() replaces any exception from super.close().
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
	 * The empty finalizer means an unclosed writer never reaches closeWritten(), and buffered
	 * characters are not flushed by garbage collection.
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
