/*
 * Reads item lines through ItemsImporter and checks Item.getPrice. When a price is missing or not
 * positive, it falls back to the cost of the parts. Amounts multiply through the levels, and only
 * unpriced parts are expanded into raw materials.
 */
package org.quabevan.eve.price;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.quabevan.basis.Variable;

public class ItemTest
{
	/**
	 * Calls readPrepare before any readLine, as the importer's read cycle does.
	 */
	private static Map<String, Item> items(String... lines)
	{
		ItemsImporter importer = new ItemsImporter();
		importer.readPrepare();
		for (String line : lines)
		{
			importer.readLine(line);
		}
		return importer.getItems();
	}

	@Test
	public void aMissingOrBadPriceFallsBackToTheComposition()
	{
		for (String price : new String[] { "", ",\"price\":\"0\"", ",\"price\":\"-2\"", ",\"price\":\"abc\"" })
		{
			Map<String, Item> items = items("{\"name\":\"R\",\"price\":\"3\",\"stock\":\"1\"}",
					"{\"name\":\"A\"" + price + ",\"composition\":{\"R\":2}}");
			// In every case, A is priced from its parts: 2 × 3 = 6.
			assertEquals(price, 0, new BigDecimal("6").compareTo(items.get("A").getPrice(items, null, 1)));
		}
		assertEquals(0, BigDecimal.ZERO.compareTo(new Item("R", null, "1", null).getPrice(null, null, 1)));
	}

	@Test
	public void rawAmountsMultiplyThroughLevelsButStopAtAPricedPart()
	{
		Map<String, Item> items = items("{\"name\":\"R\",\"price\":\"3\",\"stock\":\"1\"}",
				"{\"name\":\"B\",\"composition\":{\"R\":3}}",
				"{\"name\":\"P\",\"price\":\"100\",\"composition\":{\"R\":50}}",
				"{\"name\":\"A\",\"composition\":{\"B\":2,\"P\":1,\"R\":1}}");
		Map<String, Variable<Integer>> raw = new LinkedHashMap<String, Variable<Integer>>();
		BigDecimal price = items.get("A").getPrice(items, raw, 2);
		// B is 3×3 = 9, and P keeps its own price of 100. A is 2×9 + 100 + 3 = 121, and twice that
		// is 242.
		assertEquals(0, new BigDecimal("242").compareTo(price));
		assertEquals(Arrays.asList("R"), Arrays.asList(raw.keySet().toArray()));
		// B's parts give 2×3×2 = 12 R, and the direct R adds 1×2. P is priced, so it adds no raw
		// amounts.
		assertEquals(Integer.valueOf(14), raw.get("R").value);
	}
}
