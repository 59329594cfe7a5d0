package com.mellano.voicerec.model;

/**
 * The settings part of a PhoneConfig: one PhoneEntry (id and disabled flag) per phone, kept in
 * JSON as {"phoneEntries":[{"id":"5","disabled":false},...]}. A settings object without the key
 * has no entries (null).
 */
public class PhoneSettings
{
	PhoneEntry[] phoneEntries;
	
	public PhoneSettings (PhoneEntry[] phoneEntries)
	{
		this.phoneEntries = phoneEntries;
	}
	
	public PhoneSettings (b.a.a.i i) throws b.a.a.g
	{
		if (i.i("phoneEntries")) {
			b.a.a.f entries = i.e("phoneEntries");
			phoneEntries = new PhoneEntry[entries.a()];
			for (int n = 0; n < entries.a(); n++) {
				phoneEntries[n] = new PhoneEntry(entries.f(n));
			}
		}
	}
	
	public b.a.a.i toJson() throws b.a.a.g
	{
		b.a.a.i i = new b.a.a.i();
		if (phoneEntries != null) {
			b.a.a.f entries = new b.a.a.f();
			for (int n = 0; n < phoneEntries.length; n++) {
				entries.a(phoneEntries[n].toJson());
			}
			i.c("phoneEntries", entries);
		}
		return i;
	}
	
	public PhoneEntry[] getPhoneEntries()
	{
		return phoneEntries;
	}
}
