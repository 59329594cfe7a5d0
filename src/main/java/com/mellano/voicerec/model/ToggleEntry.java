/*
 * Pairs a string identifier with a disabled flag and converts between ToggleEntry objects and
 * b.a.a.i objects. parseList and toJsonArray use one object that maps each id to its flag, while
 * the constructor and toJson use the id and disabled keys for a single entry.
 */
package com.mellano.voicerec.model;

import java.util.ArrayList;
import java.util.List;

public class ToggleEntry
{
	String identifier;
	boolean disabled;
	
	public ToggleEntry (String identifier, boolean disabled)
	{
		this.identifier = identifier;
		this.disabled = disabled;
	}
	
	public ToggleEntry(b.a.a.i i, boolean checkNull) throws b.a.a.g
	{
		// With checkNull set, only keys present in the JSON are read.
		if (!checkNull || (checkNull && i.i("id"))) {
			identifier = i.h("id");
		}
		// With checkNull false, both reads run whatever i.i reports; with it true, an absent key
		// leaves identifier null or disabled false.
		if (!checkNull || (checkNull && i.i("disabled"))) {
			disabled = i.b("disabled");
		}
	}
	
	public static final List parseList (String toggleString)
	{
		List result = new ArrayList();
		// Any exception returns the entries added so far, so a failure on the third id yields a
		// two-entry list, and input that cannot be parsed yields an empty list.
		try {
			// Each key of the parsed object is an id; its boolean value is the disabled flag.
			b.a.a.i json = new b.a.a.i(toggleString);
			String[] ids = b.a.a.i.a(json);
			for (int i = 0; i < ids.length; i++) {
				ToggleEntry toggleEntryItem = new ToggleEntry(ids[i], json.b(ids[i]));
				result.add(toggleEntryItem);
			}
		} catch (Exception e) {
			return result;
		}
		return result;
	}
	
	public static final ToggleEntry[] parseArray (String toggleString)
	{
		List toggleList = parseList(toggleString);
		// The list is copied in order, and its size fixes the array length, which is zero for
		// input that cannot be parsed.
		ToggleEntry[] result = new ToggleEntry[toggleList.size()];
		for (int i = 0; i < toggleList.size(); i++) {
			result[i] = (ToggleEntry) toggleList.get(i);
		}
		return result;
	}
	
	/**
	 * Returns a b.a.a.i, not an array, and string concatenation turns a null identifier into the
	 * key "null".
	 */
	public static Object toJsonArray (List entryList) throws b.a.a.g
	{
		// Maps each id to its disabled flag.
		b.a.a.i i = new b.a.a.i();
		for (int x = 0; x < entryList.size(); x++) {
			i.b(((ToggleEntry) entryList.get(x)).getIdentifier() + "", 
				((ToggleEntry) entryList.get(x)).isDisabled());
		}
		return i;
	}
	
	public String toJsonString ()
	{
		return toJson().toString();
	}
	
	public b.a.a.i toJson()
	{
		b.a.a.i i = new b.a.a.i();
		try {
			i.e("id", identifier);
			i.e("disabled", disabled);
		} catch (b.a.a.g e) {
			// Returns null when either write throws b.a.a.g.
			return null;
		}
		return i;
	}
	
	public void setDisabled (boolean disabled)
	{
		this.disabled = disabled;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public boolean isDisabled()
	{
		return disabled;
	}
	
	@Override
	public String toString()
	{
		String result = "{";
		result += "id=" + identifier + ";"; 
		result += "disabled=" + disabled + "}";
		return result;
	}
}
