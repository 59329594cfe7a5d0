package com.mellano.voicerec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * TextUtil under the name the shortcut code uses (cleanName, toGrammarText come from TextUtil),
 * plus the text forms a stored shortcut keeps of its icon and its intent extras.
 */
public class VoiceUtil extends TextUtil {

	/** Name choices from speech results: distinct, each word capitalised. */
	public static ArrayList nameChoicesFrom(ArrayList results) {
		return TextUtil.buildNameOptions(results);
	}

	/** The distinct phrases of the speech results as spoken. */
	public static ArrayList choicesFrom(ArrayList results) {
		return TextUtil.filterPhrases(results);
	}

	/** An icon as text: Base64 of its PNG bytes. */
	public static String encodeBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** The icon written by encodeBitmap, or null when the text holds no image. */
	public static Bitmap decodeBitmap(String text) {
		byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Intent extras as text, in the form TextUtils2.bundleToString writes. */
	public static String encodeBundle(Bundle extras) {
		return TextUtils2.bundleToString(extras);
	}

	/** The extras written by encodeBundle. */
	public static Bundle decodeBundle(String text) {
		return TextUtil.stringToBundle(text);
	}
}
