/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: a JTable over a
 * live list of rows.
 */
package org.quabevan.basis.gui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.quabevan.basis.gui.VectorObjects;

public class ListTable<T extends VectorObjects>
{
	private final List<T>			data	= new ArrayList<T>();

	private final ListTableModel<T>	model;

	private final JTable			table;

	public ListTable(String[] headers)
	{
		this.model = new ListTableModel<T>(this.data, headers);
		this.table = new JTable(this.model);
	}

	public List<T> getData()
	{
		return this.data;
	}

	public ListTableModel<T> getModel()
	{
		return this.model;
	}

	/**
	 * The rows selected in the view, as rows of the model.
	 */
	public List<T> getSelectedData()
	{
		List<T> selected = new ArrayList<T>();
		for (int row : this.table.getSelectedRows())
		{
			selected.add(this.data.get(this.table.convertRowIndexToModel(row)));
		}
		return selected;
	}

	public JTable getTable()
	{
		return this.table;
	}

	/**
	 * Tells the table and the model's listeners that the rows changed.
	 */
	public void refreshData()
	{
		this.model.fireTableDataChanged();
	}
}
