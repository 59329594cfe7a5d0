/*
 * Resolves image names found in HTML text to drawables in this app's own resources, for use by
 * Html.fromHtml.
 */
package com.mellano.voicerec;

import android.graphics.drawable.Drawable;
import android.text.Html;

class HtmlImageLoader implements Html.ImageGetter {
	final ActivityMain activity;

	HtmlImageLoader(ActivityMain activity) {
		this.activity = activity;
	}

	public Drawable getDrawable(String url) {
		Drawable drawable = null;
		try {
			if (url != null) {
				// Strips ".png", so "icon.png" looks up the drawable "icon". A failed lookup or a
				// null url leaves the result null, since any exception is swallowed.
				url = url.replace(".png", "");
				int nameid = activity.getResources().getIdentifier(url,
						"drawable", activity.getPackageName());

				Drawable loaded = activity.getResources().getDrawable(nameid);
				if (loaded != null) {
					// The bounds reach 5 pixels past every edge of the intrinsic size, so the
					// drawn image is 10 pixels wider and taller.
					loaded.setBounds(-5, -5,
							loaded.getIntrinsicWidth() + 5,
							loaded.getIntrinsicHeight() + 5);
					drawable = loaded;
				}
			}
		} catch (Exception e) {
		}
		return drawable;
	}
}
