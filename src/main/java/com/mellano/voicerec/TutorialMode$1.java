package com.mellano.voicerec;

/**
 * Stops listening on the tutorial's parent when run.
 */
class TutorialMode$1
  implements Runnable
{
  final TutorialMode tutorial;

  TutorialMode$1(TutorialMode tutorial)
  {
    this.tutorial = tutorial;
  }

  @Override
  public void run()
  {
    this.tutorial.parent.setListening(false);
  }
}
