// Stand-in for CGAddress of the CityGrid SDK.
package com.citygrid;

/**
 * Stand-in for CGAddress of the CityGrid SDK: the postal address of a place.
 */
public class CGAddress {

	private final String street;
	private final String city;
	private final String state;
	private final String zip;

	public CGAddress(String street, String city, String state, String zip) {
		this.street = street;
		this.city = city;
		this.state = state;
		this.zip = zip;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}
}
