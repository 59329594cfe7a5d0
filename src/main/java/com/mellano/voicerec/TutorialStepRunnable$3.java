/*
 * Carries the arguments of one tutorial prompt and, when run, passes them to the parent's
 * showTutorialPrompt. Unlike its siblings it passes two different ids,
 * PromptIds.TUTORIAL_RANGE_START and PromptIds.TUTORIAL_RANGE_END. Every value is fixed at
 * construction, before the Runnable runs.
 */
package com.mellano.voicerec;

class TutorialStepRunnable$3
  implements Runnable
{
  final TutorialStepRunnable outer;
  private final TutorialMode tutorialMode;
  private final String title;
  private final String subtitle;
  private final int step;
  private final String label;
  private final String hint;

  TutorialStepRunnable$3(TutorialStepRunnable outer, TutorialMode tutorialMode, String title, String subtitle, int step, String label, String hint)
  {
    this.outer = outer;
    this.tutorialMode = tutorialMode;
    this.title = title;
    this.subtitle = subtitle;
    this.step = step;
    this.label = label;
    this.hint = hint;
  }

  @Override
  public void run()
  {
    this.outer.tutorial.parent.showTutorialPrompt(this.tutorialMode, this.title, this.subtitle, this.step, this.label, PromptIds.TUTORIAL_RANGE_START, PromptIds.TUTORIAL_RANGE_END, this.hint);
  }
}
