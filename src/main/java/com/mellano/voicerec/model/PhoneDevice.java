package com.mellano.voicerec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One phone of a PhoneConfig: its numeric id and its name. In JSON the phones are kept as one
 * object keyed by id, {"5":{"id":"5","name":"..."}}, the same keyed shape ToggleEntry uses.
 * Phones sort by id, so getSortedPhones lines up with getSortedPhoneIds.
 */
public class PhoneDevice implements Comparable
{
	int id;
	String name;
	
	public PhoneDevice (int id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Reads one phone; a missing "id" takes the key it was stored under, a missing "name" stays
	 * null.
	 */
	public PhoneDevice (String key, b.a.a.i i) throws b.a.a.g
	{
		String idString = i.i("id") ? i.h("id") : key;
		try {
			this.id = Integer.parseInt(idString.trim());
		} catch (NumberFormatException e) {
			throw new b.a.a.g("Bad phone id: " + idString);
		}
		if (i.i("name")) {
			this.name = i.h("name");
		}
	}
	
	/**
	 * Reads every phone of the keyed object, in the object's key order.
	 */
	public static final PhoneDevice[] parseArray (b.a.a.i phones) throws b.a.a.g
	{
		String[] keys = b.a.a.i.a(phones);
		List result = new ArrayList();
		for (int n = 0; n < keys.length; n++) {
			result.add(new PhoneDevice(keys[n], phones.f(keys[n])));
		}
		return (PhoneDevice[]) result.toArray(new PhoneDevice[result.size()]);
	}
	
	/**
	 * Writes the phones as the keyed object parseArray reads back. A null array gives an empty
	 * object.
	 */
	public static b.a.a.i toJsonArray (PhoneDevice[] phones) throws b.a.a.g
	{
		b.a.a.i i = new b.a.a.i();
		if (phones != null) {
			for (int n = 0; n < phones.length; n++) {
				i.c(phones[n].getId() + "", phones[n].toJson());
			}
		}
		return i;
	}
	
	public b.a.a.i toJson() throws b.a.a.g
	{
		b.a.a.i i = new b.a.a.i();
		i.c("id", id + "");
		i.c("name", name);
		return i;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int compareTo (Object other)
	{
		int otherId = ((PhoneDevice) other).id;
		return id < otherId ? -1 : (id == otherId ? 0 : 1);
	}
	
	@Override
	public String toString()
	{
		String result = "{";
		result += "id=" + id + ";";
		result += "name=" + name + "}";
		return result;
	}
}
