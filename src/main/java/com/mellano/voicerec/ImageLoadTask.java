package com.mellano.voicerec;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Runs one bitmap load off the UI thread, then delivers the result to the loader on the UI thread.
 */
class ImageLoadTask extends AsyncTask 
{
	final ImageLoader loader;
	
	String url;
	ImageView view;
	
	ImageLoadTask(ImageLoader loader)
	{
		this.loader = loader;
	}
	
	@Override
	protected Object doInBackground (Object... theUrl)
	{
		return this.doLoad(theUrl);
	}
	
	@Override
	protected void onPostExecute (Object result)
	{
		this.onLoaded((Bitmap)result);
	}
	
	protected Bitmap doLoad (Object... theUrl)
	{
		// Expects exactly (url, key, view) in that order. The url is only a cache key, and the
		// bitmap is loaded by key.
		this.url = (String)theUrl[0];
		String key = (String)theUrl[1];
		this.view = (ImageView)theUrl[2];
		
		// prefer the service, then the main activity, then the image viewer
		ContextWrapper context = null;
		if (ImageViewer.instance != null)
		{
			context = ImageViewer.instance;
		}
		if (ActivityMain.instance != null)
		{
			context = ActivityMain.instance;
		}
		if (BackgroundService.service != null)
		{
			context = BackgroundService.service;
		}
		return Utility.loadBitmap(key, context);
	}
	
	protected void onLoaded (Bitmap info)
	{
		// Frees one concurrency slot. This runs on the UI thread, like loadInto's increment.
		loader.activeLoads--;
		
		if (info != null)
		{
			loader.bitmapCache.put(this.url, info);
			
			if (this.view != null)
			{
				this.view.setImageBitmap(info);
			}
			
			// a view asked for while this load ran (ImageLoader.loadInto) is filled too
			Object waiting = loader.pending.get(this.url);
			if (waiting instanceof ImageView)
			{
				((ImageView)waiting).setImageBitmap(info);
			}
			
			if (loader.adapter != null)
			{
				loader.adapter.notifyDataSetChanged();
			}
		}
		else
		{
			// a failed url is no longer pending, so a later request loads it again
			loader.pending.remove(this.url);
		}
		
		// Starts the next queued request, whether this load succeeded or not.
		loader.loadNext();
	}
}
