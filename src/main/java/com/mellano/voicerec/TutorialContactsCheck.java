/*
 * Checks whether listing contacts adds entries to the tutorial's parent. It waits 7 s, records the
 * entry count, asks ContactMode to list contacts into "DisplayedContacts", waits 3 s more and
 * compares the counts. An unchanged count picks response 3 when no defaultGroupID setting is
 * stored and 2 otherwise, and offers to go back, choose another group or skip. A changed count
 * keeps response 1 and asks the user to confirm.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

class TutorialContactsCheck
  implements Runnable
{
  final TutorialMode tutorial;
  private final VoiceMode voiceMode;
  private final String stepName;

  TutorialContactsCheck(TutorialMode tutorial, VoiceMode voiceMode, String stepName)
  {
    this.tutorial = tutorial;
    this.voiceMode = voiceMode;
    this.stepName = stepName;
  }

  @Override
  public void run()
  {
    try
    {
      // Interrupted sleeps are ignored, so the check may simply run early.
      Thread.sleep(7000L);
    }
    catch (Exception ignored)
    {
    }
    int countBefore = this.tutorial.parent.getEntryCount();
    ((ContactMode)this.tutorial.parent.contactMode).listContacts(this.voiceMode, "", "DisplayedContacts");
    try
    {
      Thread.sleep(3000L);
    }
    catch (Exception ignored)
    {
    }
    // The 3 s sleep is the only wait for listContacts. If that call has not added entries by then,
    // the counts match and the group choices are offered.
    int countAfter = this.tutorial.parent.getEntryCount();
    ArrayList choices = new ArrayList();
    String response = this.tutorial.getResponse(this.tutorial.modeName + "/" + this.stepName, 1);
    if (countBefore == countAfter)
    {
      String groupId = this.tutorial.parent.db.getSetting("defaultGroupID");
      if ((groupId == null) || (groupId.equals("")))
      {
        response = this.tutorial.getResponse(this.tutorial.modeName + "/" + this.stepName, 3);
        choices.add(TutorialMode.previousLabel);
        choices.add("Select a different default group");
        choices.add("Skip this step, I wont be able to text or call contacts, continue with the tutorial");
      }
      else
      {
        response = this.tutorial.getResponse(this.tutorial.modeName + "/" + this.stepName, 2);
        choices.add(TutorialMode.previousLabel);
        choices.add("Select a different default group");
        choices.add("Skip this step, I wont be able to text or call contacts, continue with the tutorial");
      }
    }
    else
    {
      choices.add(TutorialMode.previousLabel);
      choices.add("No, I need to select a different default group");
      choices.add("Yes, continue with the tutorial");
    }
    this.tutorial.parent.displayResponse(response, 0, 1);
    // The selector is named after stepName, so the choice returns to voiceMode under that step.
    this.tutorial.parent.showSelector(choices, 7, this.voiceMode, this.stepName);
  }
}
