package com.mellano.voicerec;

/**
 * The pages of the car screen, in the order they are shown; each title is also the category that
 * CarMode.handleCategoryClick receives from the buttons of that page.
 */
public class CarModePagerAdapter {

	public static final String[] pageTitles = { ActivityMain.carCategory, "Music", "Calls" };
}
