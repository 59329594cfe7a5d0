package com.mellano.voicerec;

//Fetches the answer to a given Question using TrueKnowledge
class TrueKnowledgeFetcher implements Runnable
{
	private final String question;
	private final ConversationMode mode;
	final ConversationMode m_pRef;
	
	TrueKnowledgeFetcher(ConversationMode ref, String questionAct, ConversationMode curMode)
	{
		m_pRef=ref;
		question=questionAct;
		mode=curMode;
	}//end constructor
	
	@Override
	public void run()
	{
		// Blocks this worker thread, not the one that called askQuestion.
		TrueKnowledgeAnswer curAnswer=m_pRef.parent.knowledgeClient.ask(question);
		// Stored before showing, so selecting TKAnswer can open its questionUrl.
		m_pRef.answer=curAnswer;
		String ret="";
		if(curAnswer.answered)
		{
			ret=curAnswer.textResult;
		}//end if
		else
		{
			// An unanswered question shows the AskTKQuestion fallback response instead.
			ret=m_pRef.getResponse(m_pRef.modeName+"/AskTKQuestion",-1);
		}//end else
		m_pRef.parent.showSelectableResponse(ret,0,1,8,mode,"TKAnswer");
	}//end run()
}//end class
