package com.mellano.voicerec;

/**
 * The values a setting can take, offered by the choice dialog of a settings list (values stored,
 * labels shown). The email account details of EmailSetupMode use them.
 */
public class SettingChoices {

	/**
	 * How an incoming message is handled. A stored code is shown with "SpeakSoftly" as "Whisper"
	 * and a "Prompt" ending as " and Prompt", as EmailSetupMode's detail list does.
	 */
	public static final String[] incomingHandlingOptions = { "Speak", "SpeakPrompt", "SpeakSoftly",
		"SpeakSoftlyPrompt", "Display", "Notify", "NotifyPrompt" };
	public static final String[] incomingHandlingLabels = { "Speak", "Speak and Prompt", "Whisper",
		"Whisper and Prompt", "Display", "Notify", "Notify and Prompt" };

	public static final String[] yesNo = { "Yes", "No" };
	public static final String[] onOff = { "On", "Off" };

	// incoming server types of an "Other" account
	public static final String[] serverTypes = { "IMAP", "POP3" };
	public static final String[] securityTypes = { "None", "SSL", "TLS" };
	public static final String[] checkIntervals = { "1 minute", "2 minutes", "5 minutes", "10 minutes",
		"30 minutes", "60 minutes" };
}
