package com.mellano.voicerec;

/**
 * The SMS mode ("SMS", 10011) under the name its callers use (CallMode, EmailReadMode, AVXMessage,
 * RecognitionModeCityGrid): GlobalState is that mode, and this class joins the two names. The
 * SMS mode is built as an SmsMode so that the callers' casts hold.
 */
public class SmsMode extends GlobalState
{
	public SmsMode(ActivityMain parent, RecognitionManager parser)
	{
		super(parent, parser);
	}

	public SmsMode(VoiceHost parent, RecognitionManager parser)
	{
		super(parent, parser);
	}
}
