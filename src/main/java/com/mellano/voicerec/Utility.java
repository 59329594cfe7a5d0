/*
 * Holds process-wide static state and image helpers. loadBitmap fetches a bitmap from the media
 * cache, a content uri or a network URL. readResizedImage reads an image, asks getExifOrientation
 * for its rotation, swaps the dimensions when needed, downsamples toward MAX_IMAGE_SIZE, rotates
 * it upright and re-encodes it to bytes.
 */
package com.mellano.voicerec;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.json.JSONObject;

public class Utility extends Application {
	
    public static String sessionUserId = null;
    public static String sessionToken = null;
    public static JSONObject sharedJson;
    public static final String DEFAULT_ICON_URL = "http://www.facebookmobileweb.com/hackbook/img/facebook_icon_large.png";

    public static AndroidHttpClient httpClient = null;
    
    public static Hashtable imageCache = new Hashtable();
    public static ImageLoader cache;
    
    private static int MAX_IMAGE_SIZE = 720; // max pixel dimension we'll try to load
    
    /**
     * Loads a bitmap from stored media ("V:" prefix), a content uri ("F:" prefix)
     * or a URL.
     */
    public static Bitmap loadBitmap(String filename) {
    	return loadBitmap(filename, null);
    }
    
    /**
     * Any exception, a malformed URL or unreadable stream included, is swallowed and leaves the
     * result null, so callers must handle a null bitmap; a null filename ends up here the same
     * way.
     */
    public static Bitmap loadBitmap(String filename, Context context) {
    	Bitmap icon = null;
        try {
        	if (filename.startsWith("V:")) { //V: loads the image from stored media
           		 String mediaFile = filename.substring(2);
                 byte[] bytes = ActivityMain.mediaCache.getMediaBytes(mediaFile);
                 // An empty or absent media entry falls back to the cached "person" icon instead
                 // of null.
                 if (bytes != null && bytes.length > 0)
                 	icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                 else
                	 icon = ActivityMain.mediaCache.getIcon("person");
        	} else if (!filename.startsWith("F:")) {
	            URL aURL = new URL(filename);
	            URLConnection conn = aURL.openConnection();
	            conn.connect();
	            InputStream is = conn.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);        
	            icon = BitmapFactory.decodeStream(new FullSkipInputStream(bis));
	            bis.close();
	            is.close();
        	} else {
        		if (context != null) {
        			InputStream is = context.getContentResolver().openInputStream(Uri.parse(filename.substring(2)));
        			icon = BitmapFactory.decodeStream(is);
        		} else {
        			Log.d("bullet", "cannot load image as context is null");
        		}
        	}
        } catch (Exception e) {
        } finally {
			// Closes the shared static httpClient, if one is set, after every call, whichever
			// branch ran.
			if (httpClient != null) {
				httpClient.close();
			}
        }
        return icon;
    }
    
    // reads an image downscaled to MAX_IMAGE_SIZE, rotated upright and re-encoded as png or jpeg
    public static byte[] readResizedImage(Context context, Uri imageUri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(imageUri);
    	byte[] data;
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        // This first pass fills only outWidth and outHeight without allocating pixels; the stream
        // is reopened below because this read consumed it.
        BitmapFactory.decodeStream(in, null, onlyBoundsOptions);
        in.close();
    
        int orientation = getExifOrientation(context, imageUri);
        // For 90 or 270 degrees the stored sides are swapped so the limit applies to the upright
        // image, e.g. a stored 3000x4000 frame at 90 is treated as 4000 wide and 3000 high.
        int originalWidth = orientation == 90 || orientation == 270 ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        int originalHeight = orientation == 90 || orientation == 270 ? onlyBoundsOptions.outWidth : onlyBoundsOptions.outHeight;

        Bitmap bitmap;
        in = context.getContentResolver().openInputStream(imageUri);
        if (originalWidth > MAX_IMAGE_SIZE || originalHeight > MAX_IMAGE_SIZE) {
            // Takes the larger ratio to the limit and truncates it to an integer sample size, e.g.
            // 4000x3000 gives max(5.56, 4.17), so inSampleSize is 5.
            float scale = Math.max((float) originalWidth / MAX_IMAGE_SIZE, (float) originalHeight / MAX_IMAGE_SIZE);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = (int)scale;
            bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
        } else {
            bitmap = BitmapFactory.decodeStream(in);
        }
        in.close();

        // Orientation -1 (unknown) and 0 skip this step; a positive angle rotates the decoded
        // bitmap by that many degrees.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        String mime = context.getContentResolver().getType(imageUri);
        // A uri whose provider reports no type, such as a file uri, takes the type of its name.
        if (mime == null)
        	mime = URLConnection.guessContentTypeFromName(imageUri.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        // Only png and jpeg are encoded, at quality 100; any other or unknown type writes nothing,
        // so the returned array is empty.
        if ("image/png".equals(mime))
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        else if ("image/jpg".equals(mime) || "image/jpeg".equals(mime))
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        data = out.toByteArray();
        out.close();
	    return data;
    }

    public static int getExifOrientation(Context context, Uri imageUri) {
        int orientation = -1;
        
        // reads the orientation column for the uri, -1 unless exactly one row is found
        Cursor cursor = context.getContentResolver().query(imageUri, new String[] { "orientation" }, null, null, null);
        if (cursor == null)
        	return orientation;
        if (cursor.getCount() != 1) {
        	cursor.close();
        	return orientation;
        }
        
        cursor.moveToFirst();
        // readResizedImage swaps dimensions only for 90 and 270 but rotates for any positive
        // value.
        orientation = cursor.getInt(0);
        cursor.close();
        
        return orientation;
    }
    
}
