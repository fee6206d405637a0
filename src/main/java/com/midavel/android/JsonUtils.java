/*
 * Helpers for org.json objects: an optional string lookup, conversion of an array to strings, and
 * lookup of a nested object by a dotted path.
 */
package com.midavel.android;

import com.googlecode.totallylazy.Option;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
	public static Option<String> optString(final JSONObject json, final String name)
	{
		// With null as the fallback, a missing key gives null, which Option.option turns into an
		// empty Option.
		return Option.option(json.optString(name, null));
	}

	public static String[] stringify(final JSONArray jsonArray) throws JSONException
	{
		// Throws JSONException if any element cannot be read as a string.
		final String[] stringArray = new String[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++)
			stringArray[i] = jsonArray.getString(i);

		return stringArray;
	}

	/**
	 * Failures become defaultValue; for example, "a.b" on {"a":{}} fails at "b" and returns the
	 * default. A path of only dots splits into no names and throws IllegalArgumentException, which
	 * is not caught here.
	 */
	public static JSONObject optJSONObject(final JSONObject json, final String qualifiedName, final JSONObject defaultValue)
	{
		try
		{
			return getObject(json, qualifiedName);
		}
		catch (final JSONException e)
		{
			return defaultValue;
		}
	}

	private static JSONObject getObject(final JSONObject json, final String qualifiedName) throws JSONException
	{
		final String[] names = qualifiedName.split(Pattern.quote("."));

		if (names.length == 0)
			throw new IllegalArgumentException("qualifiedName");

		JSONObject currentObject = json;
		// Each name steps one level down, so "a.b.c" reads json.a.b.c.
		for (final String name: names)
			currentObject = currentObject.getJSONObject(name);

		return currentObject;
	}

}
