// Stand-in for the JSON array class of the obfuscated JSON library (b.a.a).
package b.a.a;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the JSON array class of the obfuscated JSON library (b.a.a), handing every call on
 * to an org.json JSONArray.
 */
public class f {

	final JSONArray json;

	public f() {
		json = new JSONArray();
	}

	f(JSONArray json) {
		this.json = json;
	}

	/** The number of elements. */
	public int a() {
		return json.length();
	}

	/** The element at the index as text. */
	public String h(int index) throws g {
		try {
			return json.getString(index);
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/** The element at the index as a number. */
	public int d(int index) throws g {
		try {
			return json.getInt(index);
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/** The element at the index as an object. */
	public i f(int index) throws g {
		try {
			return new i(json.getJSONObject(index));
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/** Appends a value (text, number, boolean, i, f or a Java array). */
	public f a(Object value) {
		json.put(i.unwrap(value));
		return this;
	}

	/** The compact JSON text of the array. */
	@Override
	public String toString() {
		return json.toString();
	}
}
