/*
 * Carries the arguments of one tutorial prompt and, when run, passes them to the parent's
 * showTutorialPrompt with PromptIds.TUTORIAL_PRIMARY in both id slots. Every value is fixed at
 * construction, so the prompt shows what was captured even if the step moves on before the
 * Runnable runs.
 */
package com.mellano.voicerec;

class TutorialStepRunnable$2
  implements Runnable
{
  final TutorialStepRunnable outer;
  private final TutorialMode tutorialMode;
  private final String title;
  private final String subtitle;
  private final int step;
  private final String label;
  private final String hint;

  TutorialStepRunnable$2(TutorialStepRunnable outer, TutorialMode tutorialMode, String title, String subtitle, int step, String label, String hint)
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
    this.outer.tutorial.parent.showTutorialPrompt(this.tutorialMode, this.title, this.subtitle, this.step, this.label, PromptIds.TUTORIAL_PRIMARY, PromptIds.TUTORIAL_PRIMARY, this.hint);
  }
}
