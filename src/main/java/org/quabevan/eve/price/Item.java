/*
 * Models a priced item that either has its own price or is built from other items, named with
 * amounts, and reads and writes itself as JSON. getPrice recurses through a name-keyed table of
 * items and adds the amount of each raw material used to a shared tally map. consumeStock and
 * purchaseStock change stock and price in place. Equality, ordering and hashing depend on the name
 * alone.
 */
package org.quabevan.eve.price;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quabevan.basis.JSON;
import org.quabevan.basis.Variable;

public class Item implements Valuable, Comparable<Item>
{
	private static final long		serialVersionUID	= 2541265317459594406L;

	public static final String		ITEM_NAME			= "name";

	public static final String		ITEM_PRICE			= "price";

	public static final String		ITEM_STOCK			= "stock";

	public static final String		ITEM_COMPOSITION	= "composition";

	/**
	 * This is mutable, so a new value changes the scale of prices parsed or purchased after the
	 * change.
	 */
	public static int				ITEM_PRICE_SCALE	= 8;

	private String					name;

	private BigDecimal				price;

	private BigDecimal				stock;

	private Map<String, Integer>	composition;

	public Item(JSON json)
	{
		this.name = (String) json.get(ITEM_NAME);
		String price = (String) json.get(ITEM_PRICE);
		// A missing, non-numeric or non-positive price leaves price null, so getPrice falls back
		// to the composition.
		if (price == null || !Variable.isNumber(price) || Double.valueOf(price) <= 0)
		{
			this.price = null;
		}
		else
		{
			this.price = new BigDecimal(price);
			// setScale without a rounding mode throws ArithmeticException when the text has more
			// than eight decimals; shorter values are padded, e.g. 1.5 becomes 1.50000000.
			this.price = this.price.setScale(ITEM_PRICE_SCALE);
		}
		String stock = (String) json.get(ITEM_STOCK);
		// Zero stock is kept; only missing, non-numeric or negative stock becomes null.
		if (stock == null || !Variable.isNumber(stock) || Double.valueOf(stock) < 0)
		{
			this.stock = null;
		}
		else
		{
			this.stock = new BigDecimal(stock);
		}
		this.composition = new LinkedHashMap<String, Integer>();
		JSON compositionJSON = (JSON) json.get(ITEM_COMPOSITION);
		if (compositionJSON != null)
		{
			for (Map.Entry<String, Object> entry : compositionJSON.entrySet())
			{
				// Component amounts must already be Integer values, otherwise the cast throws.
				composition.put(entry.getKey(), (Integer) entry.getValue());
			}
		}
	}

	public Item(String name, String price, String stock, Map<String, Integer> composition)
	{
		this.name = name;
		if (price != null && price.length() > 0)
		{
			this.price = new BigDecimal(price);
			this.price = this.price.setScale(ITEM_PRICE_SCALE);
		}
		if (stock != null && stock.length() > 0)
		{
			this.stock = new BigDecimal(stock);
		}
		// The map reference is stored as given, and null becomes an empty map; empty marks a raw
		// material.
		this.composition = composition == null ? new LinkedHashMap<String, Integer>() : composition;
	}

	@Override
	public int compareTo(Item i)
	{
		// Two items with the same name but different prices compare, and are, equal.
		return name.compareTo(i.name);
	}

	public void consumeStock(BigDecimal amount)
	{
		if (stock != null && amount != null)
		{
			this.stock = this.stock.subtract(amount);
			// Stock never drops below zero: consuming 7 from a stock of 5 leaves 0.
			if (this.stock.compareTo(BigDecimal.ZERO) < 0)
			{
				this.stock = BigDecimal.ZERO;
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		boolean is = false;
		if (o instanceof Item)
		{
			Item i = (Item) o;
			if (this.name.equals(i.name))
			{
				is = true;
			}
		}
		return is;
	}

	public Map<String, Integer> getComposition()
	{
		return composition;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public BigDecimal getPrice(Map<String, Item> priceTable, Map<String, Variable<Integer>> rawMaterials, int times)
	{
		BigDecimal price = this.price;
		if (price == null || price.compareTo(BigDecimal.ZERO) <= 0)
		{
			// Without an own price, sum up the components and count the raw materials used.
			price = new BigDecimal("0.0");
			for (Map.Entry<String, Integer> entry : composition.entrySet())
			{
				String name = entry.getKey();
				int amounts = entry.getValue() * times;
				Item item = priceTable.get(name);
				// A null tally map still prices the item but counts nothing.
				if (item.isRawMaterial() && rawMaterials != null)
				{
					Variable<Integer> raw = rawMaterials.get(item.getName());
					if (raw == null)
					{
						raw = new Variable<Integer>(0);
						rawMaterials.put(item.getName(), raw);
					}
					raw.value += amounts;
				}
				price = price.add(item.getPrice(priceTable, rawMaterials, amounts));
			}
		}
		else
		{
			price = price.multiply(new BigDecimal(times));
		}
		return price;
	}

	public BigDecimal getStock()
	{
		return stock;
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	public boolean isRawMaterial()
	{
		if (composition == null || composition.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void purchaseStock(BigDecimal price, BigDecimal amount)
	{
		if (this.price != null && this.stock != null && price != null && amount != null)
		{
			BigDecimal stock = this.stock.add(amount);
			// Averages old and new prices weighted by amount: price 10 at stock 5 plus 5 bought at
			// 20 gives (50+100)/10 = 15, rounded half up to the price scale.
			this.price = this.price.multiply(this.stock).add(price.multiply(amount)).divide(stock, ITEM_PRICE_SCALE, BigDecimal.ROUND_HALF_UP);
			this.stock = stock;
		}
	}

	public void setPrice(BigDecimal price)
	{
		this.price = price;
	}

	public void setStock(BigDecimal stock)
	{
		this.stock = stock;
	}

	public JSON toJSON()
	{
		JSON json = new JSON();
		json.put(ITEM_NAME, name);
		if (price != null)
		{
			json.put(ITEM_PRICE, price.toString());
		}
		if (stock != null)
		{
			json.put(ITEM_STOCK, stock.toString());
		}
		// An empty composition is left out and reads back as an empty map, so raw items keep their
		// form when written and read back.
		if (composition != null && !composition.isEmpty())
		{
			json.put(ITEM_COMPOSITION, composition);
		}
		return json;
	}

	@Override
	public String toString()
	{
		return toJSON().toString();
	}

}
