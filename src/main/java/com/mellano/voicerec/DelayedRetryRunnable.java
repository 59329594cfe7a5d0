package com.mellano.voicerec;

//Rebuilds the contact list once no other rebuild is running
class DelayedRetryRunnable implements Runnable
{
	final ContactMode m_pRef;
	
	DelayedRetryRunnable(ContactMode ref)
	{
		m_pRef=ref;
	}//end constructor
	
	@Override
	public void run()
	{
		//Wait up to 20 seconds while another rebuild is running
		int i=0;
		// Gives up after 20 one-second polls, even if ready is still true.
		while(m_pRef.ready && i++<20)
		{
			try
			{
				Thread.sleep(1000);
			}//end try
			catch(Exception e)
			{
			}//end catch
		}//end while
		try
		{
			m_pRef.ready=true;
			m_pRef.rebuildContactList();
		}
		//If it blows up, just let it go.
		catch(Exception e)
		{
		}//end catch
		// Cleared even when the rebuild throws.
		m_pRef.ready=false;
	}//end run()
}//end DelayedRetryRunnable()
