/*
 * Runnable that turns listening off in the tutorial's parent, the reverse of
 * TutorialStepRunnable$1.
 */
package com.mellano.voicerec;

class TutorialStopListening
  implements Runnable
{
  final TutorialMode tutorial;

  TutorialStopListening(TutorialMode tutorial)
  {
    this.tutorial = tutorial;
  }

  @Override
  public void run()
  {
    this.tutorial.parent.setListening(false);
  }
}
