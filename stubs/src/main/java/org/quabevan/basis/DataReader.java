/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: reads a text
 * file line by line and hands each line to a subclass.
 */
package org.quabevan.basis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

public abstract class DataReader
{
	private BufferedReader	reader;

	public void setDataFile(File file, String charsetName) throws FileNotFoundException,
			UnsupportedEncodingException
	{
		this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
	}

	/**
	 * Calls readPrepare, readLine for every line of the file, then readFinished, and closes the file.
	 */
	public void read()
	{
		try (BufferedReader reader = this.reader)
		{
			readPrepare();
			String line;
			while ((line = reader.readLine()) != null)
			{
				readLine(line);
			}
			readFinished();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	protected abstract void readFinished();

	protected abstract void readLine(CharSequence line);

	protected abstract void readPrepare();
}
