package com.mellano.voicerec;

/**
 * Resource ids of prompt texts and picker choices.
 * TUTORIAL_*: string ids of tutorial prompt lines, passed to showTutorialPrompt as a first and a
 * last id; the prompt is every string from the first id to the last one. The tutorial strings sit
 * on consecutive pinned numbers (res/values/public.xml), so RANGE_START..RANGE_END spans three
 * lines and a pair of equal ids is one line.
 * *_VALUES / *_LABELS: string-array ids for editSetting: the stored values and the labels shown
 * for them (one array serves as both where the value is its own label).
 */
public final class PromptIds {
    public static final int TUTORIAL_DEFAULT = R.string.tutorial_default;
    public static final int TUTORIAL_PRIMARY = R.string.tutorial_primary;
    public static final int TUTORIAL_SECONDARY = R.string.tutorial_secondary;
    public static final int TUTORIAL_RANGE_START = R.string.tutorial_range_start;
    public static final int TUTORIAL_RANGE_END = R.string.tutorial_range_end;

    public static final int HANDLE_INCOMING_VALUES = R.array.handle_incoming_values;
    public static final int HANDLE_INCOMING_LABELS = R.array.handle_incoming_labels;
    public static final int YES_NO_VALUES = R.array.yes_no_values;
    public static final int ON_OFF_VALUES = R.array.on_off_values;
}
