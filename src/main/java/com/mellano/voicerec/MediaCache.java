package com.mellano.voicerec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Stored media for the screen ("V:" image names): bytes kept as files under the app's media
 * folder, and the small icons the lists use when a picture is missing.
 */
public class MediaCache {
	private final Context context;
	private final File folder;
	private final Hashtable icons = new Hashtable();

	public MediaCache(Context context) {
		this.context = context;
		this.folder = new File(context.getFilesDir(), "media");
		folder.mkdirs();
	}

	/** The bytes stored under the name, or null when there are none. */
	public byte[] getMediaBytes(String name) {
		File file = new File(folder, name);
		if (!file.isFile()) return null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
	}

	/** Stores bytes under the name, replacing what was there. */
	public boolean putMediaBytes(String name, byte[] bytes) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, name));
			out.write(bytes);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}

	/**
	 * The icon of that name: the app's drawable of the name when there is one, else a plain
	 * grey circle. Icons are made once.
	 */
	public Bitmap getIcon(String name) {
		Bitmap icon = (Bitmap) icons.get(name);
		if (icon != null) return icon;
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		if (id != 0) icon = BitmapFactory.decodeResource(context.getResources(), id);
		if (icon == null) {
			icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.GRAY);
			new Canvas(icon).drawCircle(24, 24, 22, paint);
		}
		icons.put(name, icon);
		return icon;
	}
}
