package com.mellano.voicerec;

//Reloads the contact grammar after a delay, then responds
class DelayedResponseRunnable implements Runnable
{
	private final String responseFile;
	final ContactMode m_pRef;
	
	DelayedResponseRunnable(ContactMode ref, String responseFileNo)
	{
		m_pRef=ref;
		responseFile=responseFileNo;
	}//end constructor
	
	@Override
	public void run()
	{
		// An interrupt only shortens the wait; the reload and the response still run.
		try
		{
			//wait 5 seconds before reloading and speaking
			Thread.sleep(5000);
		}//end try
		catch(Exception e)
		{
		}//end catch
		// Runs on the thread that executes this runnable, not on the caller's.
		m_pRef.loadContactGrammar();
		String response=m_pRef.getResponse(m_pRef.modeName+"/"+responseFile,1);
		m_pRef.parent.showResponse(response,0);
	}//end run()
}//end DelayedResponseRunnable()
