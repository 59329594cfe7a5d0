/*
 * Full-screen activity that shows one image at a time. The images come from a list passed in the
 * launching intent, or it shows a single image given by id and URL. The images and picIds lists
 * are parallel: entry i of one pairs with entry i of the other in every Utility.cache.loadInto
 * call. currentIndex tracks the displayed entry, and showNext and showPrevious move it by one
 * through showImage. nextIndex separately counts how many entries have been requested, so an entry
 * can be fetched ahead of display.
 */
package com.mellano.voicerec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.polites.android.GestureImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageViewer extends Activity {
	
    GestureImageView gestureImageView;
    
    
    /**
     * Set in onCreate to the most recently created instance, so other code can reach this activity
     * statically.
     */
    public static ImageViewer instance;
    
    /**
     * Advanced by showFirstImage and each preloadNext call, independently of currentIndex.
     */
    int nextIndex = 0;
    /**
     * Entries are passed in the same argument position as the "pic" URL in onCreate, with the
     * matching picIds entry as the id.
     */
    ArrayList images;
    ArrayList picIds;
    int currentIndex = 0;
    
    
    /**
     * The loop body runs at most once: it shows entry 0 and breaks. An empty list goes straight to
     * preloadNext, where nextIndex 0 equals size 0, so nothing is requested.
     */
    private void showFirstImage()
    {
    	for (Iterator it = images.iterator(); it.hasNext();)
    	{
    		String image = (String)it.next();
    		
    		Bitmap bmp = Utility.cache.loadInto((String)picIds.get(0), image, gestureImageView);
    		gestureImageView.setImageBitmap(bmp);
        	
    		nextIndex++;
    		break;
    	}
    	
    	preloadNext();
    }
    
    /**
     * Passes a null view, so the entry is only fetched and not displayed. Returns false once every
     * index has been requested; for example, with 3 images, after indices 0, 1 and 2.
     */
    public boolean preloadNext()
    {
    	if (nextIndex == images.size()) return false;
    	
    	String image = (String)images.get(nextIndex);
    	Utility.cache.loadInto((String)picIds.get(nextIndex), image, null);
    	nextIndex++;
    	
    	return true;
    }
    
    public boolean showImage(int index)
    {
    	// An out-of-range index returns false and leaves the current image and currentIndex
    	// unchanged.
    	if (index >= 0 && index < images.size())
    	{
    		gestureImageView.l();
	    	Bitmap bmp = Utility.cache.loadInto((String)picIds.get(index), (String)images.get(index), gestureImageView);
	    	// The bitmap is replaced only when loadInto returns one immediately.
	    	if (bmp != null) gestureImageView.setImageBitmap(bmp);
	    	currentIndex = index;
	    	return true;
    	}
    	return false;
    }
    
    public boolean showNext()
    {
    	// With 3 images, currentIndex 2 meets 2 >= 2, so the last image stops forward movement.
    	if (currentIndex >= images.size()-1) return false;
    	
    	// Requests one more entry ahead before moving, so later images are fetched in advance.
    	preloadNext();
    	
    	return showImage(currentIndex + 1);
    }
    
    public boolean showPrevious()
    {
    	if (currentIndex == 0) return false;
    	
    	return showImage(currentIndex - 1);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        setContentView(LayoutIds.IMAGE_VIEWER);

    	instance = this;

        
        try
        {
	        // Hides the status bar so the image uses the whole screen.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        
	        this.gestureImageView = new GestureImageView(this);

	        this.gestureImageView.a(new ImageViewerSwipeListener(this));
	        
	        
	        //get the image url if passed in
	        Bundle extras = getIntent().getExtras();
	        String uid = extras.getString("uid");
	        String url = extras.getString("pic");
	        
	        images = extras.getStringArrayList("images");
	        picIds = extras.getStringArrayList("pids");
	        
	        // Creates the shared cache lazily; this must happen before showFirstImage or loadInto
	        // is called.
	        if (Utility.cache == null)
	        {
	        	Utility.cache = new ImageLoader();
	        }
	        
	        // A missing or empty uid selects list mode; otherwise the single uid/pic pair is
	        // shown.
	        if (uid == null || uid.equals(""))
	        {
	        	if (images != null) showFirstImage();
	        }
	        else
	        {
		        Bitmap bmp = Utility.cache.loadInto(uid, url, gestureImageView);
		        if (bmp != null)
		        {
		        	gestureImageView.setImageBitmap(bmp);
		        }
	        }
	
	        gestureImageView.setLayoutParams(layoutParams);
	
	        // Any exception in this block, for example from absent extras, is only logged, and the
	        // view is then not added.
	        ViewGroup content = (ViewGroup)findViewById(ViewIds.IMAGE_CONTAINER);
	        content.addView(gestureImageView);
        }
        catch (Exception e)
        {
        	Log.d("bullet", "Exception loading image: " + e.getMessage());
        }
    }
       
}
