package com.mellano.voicerec;

/**
 * Drawable ids by the names the code uses. The icons are small solid-shape PNGs, so
 * BitmapFactory.decodeResource can read them; the console background is a plain colour shape.
 */
public final class DrawableIds {
    public static final int consoleBackground = R.drawable.console_background;

    // Launcher shortcut icon and the icon of a custom shortcut
    public static final int shortcut = R.drawable.shortcut;
    public static final int customIcon = R.drawable.custom_icon;

    // Icons of the menu, car, calls and music buttons (ShortcutsMode.loadIcon)
    public static final int menu1Icon = R.drawable.menu1_icon;
    public static final int menu2Icon = R.drawable.menu2_icon;
    public static final int menu4Icon = R.drawable.menu4_icon;
    public static final int menu4AltIcon = R.drawable.menu4_alt_icon;
    public static final int carMenu3Icon = R.drawable.car_menu3_icon;
    public static final int carButton1Icon = R.drawable.car_button1_icon;
    public static final int carButton2Icon = R.drawable.car_button2_icon;
    public static final int carButton2CarModeIcon = R.drawable.car_button2_car_mode_icon;
    public static final int carButton3Icon = R.drawable.car_button3_icon;
    public static final int carButton4Icon = R.drawable.car_button4_icon;
    public static final int carButton4CarModeIcon = R.drawable.car_button4_car_mode_icon;
    public static final int callsButton2Icon = R.drawable.calls_button2_icon;
    public static final int callsButton4Icon = R.drawable.calls_button4_icon;
    public static final int callsButton6Icon = R.drawable.calls_button6_icon;
    public static final int musicButton1Icon = R.drawable.music_button1_icon;
    public static final int musicButton1CarModeIcon = R.drawable.music_button1_car_mode_icon;
    public static final int musicButton3Icon = R.drawable.music_button3_icon;
    public static final int musicButton4Icon = R.drawable.music_button4_icon;
    public static final int musicButton5Icon = R.drawable.music_button5_icon;
    public static final int musicButton5CarModeIcon = R.drawable.music_button5_car_mode_icon;
    public static final int musicButton6Icon = R.drawable.music_button6_icon;
    public static final int musicButton6CarModeIcon = R.drawable.music_button6_car_mode_icon;
}
