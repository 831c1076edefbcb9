package com.draratro.pwsmanager.utils;

import java.io.File;

/**
 * A row of the file lists. The name is the string form joined into paths (a bare file name, or
 * a whole path for a storage volume row); the label is the text shown; the file is the one
 * on the phone the row stands for. Two items are equal when their names are.
 */
public class Item
{
	private String label;
	private String name;
	private File file;

	public Item(String name)
	{
		this.label = name;
		this.name = name;
		this.file = new File(name);
	}

	/**
	 * A storage volume row: shown as label, joined and opened as path.
	 */
	public Item(String label, String path)
	{
		this.label = label;
		this.name = path;
		this.file = new File(path);
	}

	/**
	 * A phone file row: named and shown by the file's name, opened as the file itself.
	 */
	public Item(File file)
	{
		this.label = file.getName();
		this.name = file.getName();
		this.file = file;
	}

	public String getLabel()
	{
		return label;
	}

	public String getName()
	{
		return name;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Item))
			return false;
		return name.equals(((Item) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
