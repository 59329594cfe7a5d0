/*
 * Pairs a string identifier with a disabled flag. An entry is built directly, from the id and
 * disabled keys of a b.a.a.i object, or in bulk from a quoted id:flag string, and toJson writes
 * the same two keys.
 */
package com.mellano.voicerec.model;

import com.client.api.json.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PhoneEntry
{
	String identifier;
	boolean disabled;
	
	public PhoneEntry (String identifier, boolean disabled)
	{
		this.identifier = identifier;
		this.disabled = disabled;
	}
	
	public PhoneEntry (b.a.a.i i) throws b.a.a.g
	{
		identifier = i.h("id");
		disabled = i.b("disabled");
	}
	
	public static final List parseList (String phones)
	{
		List result = new ArrayList();
		// Null or empty input gives an empty list.
		if (phones == null || phones.equals("")) {
			return result;
		}
		String phonesChange = phones.replaceAll(",\"", ",#\"");
		// Example: "12":true,"15":false splits into two pieces, and the text after each piece's
		// first colon, "true" and then "false", sets the two flags.
		String[] phonesArray = phonesChange.split(Pattern.quote(","));
		for (int i = 0; i < phonesArray.length; i++) {
			// The id is the text between the first pair of quotes.
			String phoneString = ParseUtils.extractBetween(phonesArray[i], "\"", "\"", false);
			// The flag is the text after the colon.
			String disabledString = 
				phonesArray[i].substring(phonesArray[i].indexOf(":") + 1);
			// parseBoolean gives true only for "true", in any letter case. When a piece has no
			// colon, indexOf returns -1, so the whole piece is parsed.
			boolean disabledBoolean = Boolean.parseBoolean(disabledString);
			PhoneEntry phoneEntryItem = new PhoneEntry(phoneString, disabledBoolean);
			result.add(phoneEntryItem);
		}
		return result;
	}
	
	public b.a.a.i toJson() throws b.a.a.g
	{
		b.a.a.i i = new b.a.a.i();
		i.c("id", identifier);
		i.b("disabled", disabled);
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
		// Returns null when toJson throws b.a.a.g.
		String result = null;
		try {
			result = toJson().toString();
		} catch (b.a.a.g e) {
		}
		return result;
	}
}
