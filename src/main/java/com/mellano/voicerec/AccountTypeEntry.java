package com.mellano.voicerec;

import android.accounts.AuthenticatorDescription;

/**
 * An account on the device together with the authenticator that serves its type; ContactManager
 * keeps the "com.google" ones to create contacts in.
 */
public class AccountTypeEntry {

	final ContactManager manager;
	final String name;
	final AuthenticatorDescription authenticator;

	public AccountTypeEntry(ContactManager manager, String name, AuthenticatorDescription authenticator) {
		this.manager = manager;
		this.name = name;
		this.authenticator = authenticator;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return authenticator.type;
	}
}
