/*
 * Loads items from a line-based file of one JSON object per line into a name-keyed map in file
 * order. Empty lines and lines starting with '#' are skipped.
 */
package org.quabevan.eve.price;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quabevan.basis.DataReader;
import org.quabevan.basis.JSON;

public class ItemsImporter extends DataReader
{

	public static final File	DATA_FILE			= new File("./dat/items.txt");

	public static final File	DATA_BACKUP_FILE	= new File("./dat/items.txt.bak");

	public static void main(String[] args)
	{

	}

	private Map<String, Item>	items;

	public Map<String, Item> getItems()
	{
		return items;
	}

	@Override
	protected void readFinished()
	{
	}

	@Override
	protected void readLine(CharSequence line)
	{
		if (line.length() > 0 && line.charAt(0) != '#')
		{
			Item item = new Item(JSON.Parse(line));
			// A repeated name replaces the earlier item but keeps its first position.
			items.put(item.getName(), item);
		}
	}

	@Override
	protected void readPrepare()
	{
		this.items = new LinkedHashMap<String, Item>();
	}

}
