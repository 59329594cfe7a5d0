/*
 * Gives int resource ids fixed names so other classes can refer to styles, views and drawables
 * through plain static fields. The numbered fields hold literal values that stay put unless edited
 * by hand. The named fields at the end copy their values from the generated R class and so follow
 * it. The class has no methods; it only supplies values.
 */
package com.mellano.voicerec;

/**
 * Each value is a compile-time constant, so javac copies it into every class that reads it.
 * Changing a value here takes effect elsewhere only after those classes are recompiled too.
 * res/values/public.xml pins each number to a style; the names the code uses follow the list.
 */
public final class ResourceIds {
    /**
     * Names run from 01 to 54 but the values are not in ascending order; resourceId01 is larger
     * than resourceId02, so look a value up by its name, not by its place in the list.
     */
    public static final int resourceId01 = 2131427350;
    public static final int resourceId02 = 2131427348;
    public static final int resourceId03 = 2131427349;
    public static final int resourceId04 = 2131427352;
    public static final int resourceId05 = 2131427353;
    public static final int resourceId06 = 2131427354;
    public static final int resourceId07 = 2131427336;
    public static final int resourceId08 = 2131427344;
    public static final int resourceId09 = 2131427337;
    public static final int resourceId10 = 2131427330;
    public static final int resourceId11 = 2131427340;
    public static final int resourceId12 = 2131427342;
    public static final int resourceId13 = 2131427343;
    public static final int resourceId14 = 2131427341;
    public static final int resourceId15 = 2131427331;
    public static final int resourceId16 = 2131427365;
    public static final int resourceId17 = 2131427367;
    public static final int resourceId18 = 2131427368;
    public static final int resourceId19 = 2131427332;
    public static final int resourceId20 = 2131427366;
    public static final int resourceId21 = 2131427334;
    public static final int resourceId22 = 2131427335;
    public static final int resourceId23 = 2131427333;
    public static final int resourceId24 = 2131427345;
    /**
     * resourceId25 holds the smallest value; the 54 literals are all distinct and fill one
     * unbroken run of consecutive integers up to resourceId33.
     */
    public static final int resourceId25 = 2131427328;
    public static final int resourceId26 = 2131427329;
    public static final int resourceId27 = 2131427346;
    public static final int resourceId28 = 2131427347;
    public static final int resourceId29 = 2131427370;
    public static final int resourceId30 = 2131427372;
    public static final int resourceId31 = 2131427369;
    public static final int resourceId32 = 2131427371;
    public static final int resourceId33 = 2131427381;
    public static final int resourceId34 = 2131427380;
    public static final int resourceId35 = 2131427379;
    public static final int resourceId36 = 2131427375;
    public static final int resourceId37 = 2131427376;
    public static final int resourceId38 = 2131427355;
    public static final int resourceId39 = 2131427377;
    public static final int resourceId40 = 2131427374;
    public static final int resourceId41 = 2131427378;
    public static final int resourceId42 = 2131427373;
    public static final int resourceId43 = 2131427364;
    public static final int resourceId44 = 2131427360;
    public static final int resourceId45 = 2131427359;
    public static final int resourceId46 = 2131427363;
    public static final int resourceId47 = 2131427361;
    public static final int resourceId48 = 2131427362;
    public static final int resourceId49 = 2131427356;
    public static final int resourceId50 = 2131427357;
    public static final int resourceId51 = 2131427358;
    public static final int resourceId52 = 2131427351;
    public static final int resourceId53 = 2131427338;
    public static final int resourceId54 = 2131427339;

    // Resources by the names CarMode and SpeedListener use. The styles are numbers from the list
    // above; the view ids and drawables are in their own ranges.
    public static final int buttonTextStyle = R.style.ButtonText;
    public static final int speedTextAppearance = R.style.SpeedText;
    /**
     * View ids for text labels, the visualizer and the seek bar; every constant here is a plain
     * int, so the compiler will not flag a view id passed where a style is expected.
     */
    public static final int musicText = R.id.musicText;
    public static final int talkText = R.id.talkText;
    public static final int settingsText = R.id.settingsText;
    public static final int settingTitleText = R.id.settingTitleText;
    public static final int visualizer = R.id.visualizer;
    public static final int seekBar = R.id.seekBar;
    public static final int wakeOverlayButton = R.id.wakeOverlayButton;
    public static final int awakeOverlayButton = R.id.awakeOverlayButton;
    public static final int playOverlayButton = R.id.playOverlayButton;
    /**
     * Drawables come as an image and its _off variant for wake and awake, plus a play and a pause
     * image; the pairing is by name only, as nothing here ties a drawable to a button.
     */
    public static final int wake_overlay = R.drawable.wake_overlay;
    public static final int wake_overlay_off = R.drawable.wake_overlay_off;
    public static final int awake_overlay = R.drawable.awake_overlay;
    public static final int awake_overlay_off = R.drawable.awake_overlay_off;
    public static final int play_overlay = R.drawable.play_overlay;
    public static final int pause_overlay = R.drawable.pause_overlay;
}
