/*
 * Timer task that runs resetAfterDelay on the FriendsMode passed to its constructor.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class PollTask extends TimerTask {
  public PollTask(FriendsMode paramFriendsMode) {
    this.owner = paramFriendsMode;
	}
  
  @Override
  public void run() { this.owner.resetAfterDelay(); }
  
  final FriendsMode owner;
}
