/*
 * Holds a phone configuration parsed from a settings string: an int id list, a PhoneDevice array
 * and a PhoneSettings. They are read under the keys phoneList, phones and settings, and toJson
 * writes back under those same three keys.
 */
package com.mellano.voicerec.model;

import com.client.api.json.util.ParseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneConfig
{
	private int[] phoneIds;
	private PhoneDevice[] phones;
	private PhoneSettings settings;

	/**
	 * A b.a.a.g thrown while building i or reading any of the three keys aborts construction.
	 */
	public PhoneConfig (String settings) throws b.a.a.g
	{
		b.a.a.i i = new b.a.a.i(settings);
		this.phoneIds = ParseUtils.toIntArray(i.e("phoneList"));
		this.phones = PhoneDevice.parseArray(i.f("phones"));
		this.settings = new PhoneSettings(i.f("settings"));
	}

	public b.a.a.i toJson() throws b.a.a.g
	{
		b.a.a.i i = new b.a.a.i();
		i.c("phoneList", phoneIds);
		i.c("phones", PhoneDevice.toJsonArray(phones));
		i.c("settings", this.settings.toJson());
		return i;
	}

	public void setSettings(PhoneSettings settings)
	{
		this.settings = settings;
	}

	public void setPhoneIds(int[] phoneIds)
	{
		this.phoneIds = phoneIds;
	}

	public void setPhones(PhoneDevice[] phones)
	{
		this.phones = phones;
	}

	/**
	 * Checks the identifiers of the settings' phone entries, not phoneIds; idint 42 matches an
	 * entry whose identifier is the string "42". A NullPointerException, for example from null
	 * settings or a null identifier, yields false.
	 */
	public boolean hasPhone (int idint)
	{
		boolean result = false;
		try {
			if (settings.getPhoneEntries() != null) {
				for (int i = 0; i < settings.getPhoneEntries().length; i++) {
					if (settings.getPhoneEntries()[i].getIdentifier().equals(idint + "")) {
						result = true;
					}
				}
			}
		} catch (NullPointerException e) {
		}
		return result;
	}

	public int[] getPhoneIds()
	{
		return phoneIds;
	}

	public int[] getSortedPhoneIds()
	{
		// Sorts the stored array in place, so getPhoneIds also returns the sorted order
		// afterwards.
		Arrays.sort(phoneIds);
		return phoneIds;
	}

	public List getPhoneIdList()
	{
		List result = new ArrayList();
		for (int i = 0; i < phoneIds.length; i++) {
			// Each int is boxed to an Integer.
			result.add(phoneIds[i]);
		}
		return result;
	}

	public PhoneDevice[] getPhones()
	{
		return phones;
	}

	public PhoneDevice[] getSortedPhones()
	{
		// Sorts the stored array in place using the natural ordering of PhoneDevice.
		Arrays.sort(phones);
		return phones;
	}

	public PhoneSettings getSettings()
	{
		return settings;
	}
}
