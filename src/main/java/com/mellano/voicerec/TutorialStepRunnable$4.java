/*
 * Carries the title, subtitle, step and label of one tutorial prompt and shows it through the
 * parent's showTutorialPrompt. It has no hint field: the two ids come from TextUtil.tutorialFirst
 * and tutorialSecond, and the hint is computed by TextUtil.tutorialHint() when run is called.
 */
package com.mellano.voicerec;

class TutorialStepRunnable$4
  implements Runnable
{
  final TutorialStepRunnable outer;
  private final TutorialMode tutorialMode;
  private final String title;
  private final String subtitle;
  private final int step;
  private final String label;

  TutorialStepRunnable$4(TutorialStepRunnable outer, TutorialMode tutorialMode, String title, String subtitle, int step, String label)
  {
    this.outer = outer;
    this.tutorialMode = tutorialMode;
    this.title = title;
    this.subtitle = subtitle;
    this.step = step;
    this.label = label;
  }

  @Override
  public void run()
  {
    this.outer.tutorial.parent.showTutorialPrompt(this.tutorialMode, this.title, this.subtitle, this.step, this.label, TextUtil.tutorialFirst, TextUtil.tutorialSecond, TextUtil.tutorialHint());
  }
}
