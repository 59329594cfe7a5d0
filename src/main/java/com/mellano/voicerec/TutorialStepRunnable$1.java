/*
 * Runnable that turns listening on in the tutorial's parent, reached through the enclosing
 * TutorialStepRunnable.
 */
package com.mellano.voicerec;

class TutorialStepRunnable$1
  implements Runnable
{
  final TutorialStepRunnable outer;

  TutorialStepRunnable$1(TutorialStepRunnable outer)
  {
    this.outer = outer;
  }

  @Override
  public void run()
  {
    this.outer.tutorial.parent.setListening(true);
  }
}
