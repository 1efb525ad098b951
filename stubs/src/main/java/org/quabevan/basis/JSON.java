/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: a map that keeps
 * insertion order and reads and prints one line of JSON through jackson-databind.
 */
package org.quabevan.basis;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class JSON extends LinkedHashMap<String, Object>
{
	private static final long			serialVersionUID	= 1L;

	/**
	 * Nested objects are read as JSON too, whole numbers as Integer where they fit.
	 */
	private static final ObjectMapper	MAPPER				= new ObjectMapper()
			.registerModule(new SimpleModule().addAbstractTypeMapping(Map.class, JSON.class));

	public static JSON Parse(CharSequence text)
	{
		try
		{
			return MAPPER.readValue(text.toString(), JSON.class);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString()
	{
		try
		{
			return MAPPER.writeValueAsString(this);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
