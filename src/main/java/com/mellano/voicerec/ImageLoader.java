/*
 * Loads bitmaps by url in the background, capping concurrent ImageLoadTask runs at 15 and stacking
 * the rest. loadInto answers from a cache shared by all instances, otherwise marks the url pending
 * and starts or queues a task. The task's completion decrements activeLoads, fills waiting views,
 * refreshes the adapter and calls loadNext, which pops the most recently queued request first.
 */
package com.mellano.voicerec;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Stack;

public class ImageLoader 
{
	static final int maxConcurrentLoads = 15;
	
	static Hashtable bitmapCache;
	Hashtable pending;
	int activeLoads = 0;
	Stack queue;
	
	BaseAdapter adapter;

	public ImageLoader()
	{
		if (bitmapCache == null)
		{
			bitmapCache = new Hashtable();
		}
		
		pending = new Hashtable();
		queue = new Stack();
	}
	
	public Bitmap load(String url, String key)
	{
		return loadInto(url, key, null);
	}
	
	public Bitmap loadInto(String url, String key, ImageView view)
	{
		Bitmap info = (Bitmap)bitmapCache.get(url);
		if (info == null)
		{
			if (!pending.containsKey(url))
			{
				// The empty string only marks the url as in flight, so repeat calls for it start
				// no second load.
				pending.put(url, "");
				
				if (activeLoads >= maxConcurrentLoads)
				{
					queue.push(new ImageLoadRequest(this, url, key, view));
				}
				else
				{
					activeLoads++;
					
					new ImageLoadTask(this).execute(url, key, view);
				}
			}
			// a view asked for while the url loads is kept, and filled when the load ends
			else if (view != null)
			{
				pending.put(url, view);
			}
		}
		
		return info;
	}
	
	public void clear()
	{
		pending.clear();
		bitmapCache.clear();
		activeLoads = 0;
		queue.clear();
	}
	
	public void setAdapter(BaseAdapter adapter)
	{
		this.adapter = adapter;
		this.clear();
	}
	
	public void loadNext()
	{
		if (!queue.isEmpty())
		{
			ImageLoadRequest request = (ImageLoadRequest)queue.pop();
			activeLoads++;
			new ImageLoadTask(this).execute(request.key, request.source, request.view);
		}
	}
}
