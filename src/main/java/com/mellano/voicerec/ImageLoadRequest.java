/*
 * Holds one queued image load until ImageLoader.loadNext starts it; loadInto stores the url in key
 * and the cache key in source.
 */
package com.mellano.voicerec;

import android.widget.ImageView;

class ImageLoadRequest
{
	String key;
	String source;
	ImageView view;
	
	final ImageLoader loader;
	
	public ImageLoadRequest(ImageLoader loader, String key, String source, ImageView view)
	{
		this.loader = loader; 
		this.key = key;
		this.source = source;
		this.view = view;
	}
}
