/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: one table row.
 */
package org.quabevan.basis.gui;

public class VectorObjects
{
	private final Object[]	values;

	public VectorObjects(Object[] values)
	{
		this.values = values;
	}

	public Object vectorAccess(int index)
	{
		return this.values[index];
	}

	public void vectorAssign(int index, Object value)
	{
		this.values[index] = value;
	}
}
