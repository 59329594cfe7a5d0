package com.mellano.voicerec;

/**
 * The Facebook news-feed mode ("FacebookFeed", 10037) under the name the recognizer manager uses.
 */
public class FacebookFeedMode extends FacebookMode2
{
	public FacebookFeedMode(ActivityMain activity,RecognitionManager recognitionManager)
	{
		super(activity,recognitionManager);
	}
	
	public FacebookFeedMode(RecognizerManager manager,RecognitionManager recognitionManager)
	{
		super(manager,recognitionManager);
	}
}
