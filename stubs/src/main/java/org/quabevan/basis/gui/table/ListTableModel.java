/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: a table model over
 * a list of rows, named by its headers.
 */
package org.quabevan.basis.gui.table;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.quabevan.basis.gui.VectorObjects;

public class ListTableModel<T extends VectorObjects> extends AbstractTableModel
{
	private static final long	serialVersionUID	= 1L;

	private final List<T>		data;

	private final String[]		headers;

	private final Set<Integer>	notEditableColumns	= new HashSet<Integer>();

	public ListTableModel(List<T> data, String[] headers)
	{
		this.data = data;
		this.headers = headers;
	}

	@Override
	public int getColumnCount()
	{
		return this.headers.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return this.headers[column];
	}

	public Set<Integer> getNotEditableColumns()
	{
		return this.notEditableColumns;
	}

	@Override
	public int getRowCount()
	{
		return this.data.size();
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		return this.data.get(row).vectorAccess(column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return !this.notEditableColumns.contains(column);
	}

	/**
	 * Stores the edit in the row and reports it to the listeners.
	 */
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		this.data.get(row).vectorAssign(column, value);
		fireTableCellUpdated(row, column);
	}
}
