package com.mellano.voicerec;

import java.util.TimerTask;

//Timed task, also used by ContactMode, Refresh Contacts
public class RefreshTask extends TimerTask
{
	final ContactMode m_pRef;
	public RefreshTask(ContactMode ref)
	{
		super();
		m_pRef=ref;
	}//end constructor
	@Override
	public void run()
	{
		// TimerTask runs on the Timer's background thread, not the UI thread.
		m_pRef.reloadContacts();
	}//end run()
}//end refreshTask
