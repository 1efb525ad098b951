/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: writes a text
 * file line by line.
 */
package org.quabevan.basis;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

/**
 * Each line is on disk once write returns.
 */
public class DataWriter
{
	private BufferedWriter	writer;

	/**
	 * Does nothing when no file was opened.
	 */
	public void close()
	{
		try
		{
			if (this.writer != null)
			{
				this.writer.close();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public void setDataFile(File file, String charsetName) throws FileNotFoundException,
			UnsupportedEncodingException
	{
		this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charsetName));
	}

	public void write(String line)
	{
		try
		{
			this.writer.write(line);
			this.writer.newLine();
			this.writer.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
