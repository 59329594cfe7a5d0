/*
 * Wraps one address string and builds lists or arrays of them, either from a quoted,
 * comma-separated string or from the emailAddresses key of a b.a.a.i object.
 */
package com.mellano.voicerec.model;

import com.client.api.json.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EmailAddress2
{
	String address;
	
	public EmailAddress2 (String idString)
	{
		this.address = idString;
	}
	
	public EmailAddress2 (b.a.a.i i) throws b.a.a.g
	{
		// When i.i reports the key absent, address stays null.
		if (i.i("emailAddresses")) {
			address = i.h("emailAddresses");
		}
	}
	
	public static final List parseList (String emailAddresses)
	{
		List result = new ArrayList();
		// Null or empty input gives an empty list rather than one entry holding an empty address.
		if (emailAddresses == null || emailAddresses.equals("")) {
			return result;
		}
		String emailsChange = emailAddresses.replaceAll(",\"", ",#\"");
		String[] emailArray = emailsChange.split(Pattern.quote(",#"));
		for (int i = 0; i < emailArray.length; i++) {
			// The address is the text between the first pair of quotes.
			String emailAddress = ParseUtils.extractBetween(emailArray[i], "\"", "\"", false);
			EmailAddress2 phoneEntryItem = 
				new EmailAddress2(emailAddress);
			result.add(phoneEntryItem);
		}
		return result;
	}

	/**
	 * Reads "emailAddresses" from the JSON object, either as an array
	 * or as a single string; returns an empty array if neither is present.
	 */
	public static final EmailAddress2[] parseEmailAddresses (b.a.a.i i)
	{
		EmailAddress2[] result;
		// The try covers the loop too, so a b.a.a.g thrown while reading element n discards the
		// partial array and falls back to reading a single string.
		try 
		{
			b.a.a.f emailsArray = i.e("emailAddresses");
			result  = new EmailAddress2[emailsArray.a()];
			for (int n = 0; n < emailsArray.a(); n++) {
				result[n] = new EmailAddress2(emailsArray.h(n));
			}
		} 
		catch (b.a.a.g e) 
		{
			try 
			{
				String emailString = i.h("emailAddresses");
				result = new EmailAddress2[]{ new EmailAddress2(emailString) };
			} 
			catch (b.a.a.g e2) 
			{
				result = new EmailAddress2[0];
			}
		}
		return result;
	}
	
	public String getAddress()
	{
		return address;
	}

	/**
	 * Returns the same field as getAddress.
	 */
	public String getEmailAddress()
	{
		return address;
	}

	public void setAddress(String emailAddress)
	{
		this.address = emailAddress;
	}
	
	@Override
	public String toString()
	{
		String result = "{";
		result += "address=" + address + "}"; 
		return result;
	}
}
