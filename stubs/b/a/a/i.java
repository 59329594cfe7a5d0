// Stand-in for the JSON object class of the obfuscated JSON library (b.a.a).
package b.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the JSON object class of the obfuscated JSON library (b.a.a). Every call is handed
 * on to an org.json JSONObject; values read back as objects or arrays come wrapped as i and f.
 */
public class i {

	final JSONObject json;

	public i() {
		json = new JSONObject();
	}

	/** Parses JSON object text. */
	public i(String text) throws g {
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	i(JSONObject json) {
		this.json = json;
	}

	/** The key names of the object (empty when it has none). */
	public static String[] a(i object) {
		List<String> names = new ArrayList<String>();
		for (Iterator<String> it = object.json.keys(); it.hasNext();) {
			names.add(it.next());
		}
		return names.toArray(new String[names.size()]);
	}

	/** Whether the key is present. */
	public boolean i(String key) {
		return json.has(key);
	}

	/** The value of the key as text. */
	public String h(String key) throws g {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/** The value of the key as a boolean ("true"/"false" text is accepted too). */
	public boolean b(String key) throws g {
		try {
			return json.getBoolean(key);
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/** The value of the key as an array. */
	public f e(String key) throws g {
		try {
			return new f(json.getJSONArray(key));
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/** The value of the key as an object. */
	public i f(String key) throws g {
		try {
			return new i(json.getJSONObject(key));
		} catch (JSONException e) {
			throw new g(e);
		}
	}

	/**
	 * Puts a value under the key: text, numbers, booleans, i, f, or a Java array (stored as an
	 * array). A null value removes the key.
	 */
	public i c(String key, Object value) throws g {
		try {
			json.put(key, unwrap(value));
		} catch (JSONException e) {
			throw new g(e);
		}
		return this;
	}

	/** Puts a boolean under the key. */
	public i b(String key, boolean value) throws g {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new g(e);
		}
		return this;
	}

	/** Puts a value under the key; the same as c(key, value). */
	public i e(String key, Object value) throws g {
		return c(key, value);
	}

	/** Turns i and f into their org.json forms and Java arrays into JSON arrays. */
	static Object unwrap(Object value) {
		if (value instanceof i) {
			return ((i) value).json;
		}
		if (value instanceof f) {
			return ((f) value).json;
		}
		if (value != null && value.getClass().isArray()) {
			return JSONObject.wrap(value);
		}
		return value;
	}

	/** The compact JSON text of the object. */
	@Override
	public String toString() {
		return json.toString();
	}
}
