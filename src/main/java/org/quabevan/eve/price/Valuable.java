/*
 * Prices a quantity against a name-keyed item table, counting raw materials used.
 */
package org.quabevan.eve.price;

import java.math.BigDecimal;
import java.util.Map;

import org.quabevan.basis.Variable;

public interface Valuable
{
	public BigDecimal getPrice(Map<String, Item> priceTable, Map<String, Variable<Integer>> rawMaterials, int times);
}
