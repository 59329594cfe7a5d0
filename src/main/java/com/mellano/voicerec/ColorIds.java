package com.mellano.voicerec;

/**
 * Color resource ids in the 0x7f0c range; each name repeats its value.
 * res/values/public.xml pins each number to a colour of res/values/colors.xml.
 */
public final class ColorIds {
    public static final int color_7f0c0000 = 0x7f0c0000;
    public static final int color_7f0c0001 = 0x7f0c0001;
    public static final int color_7f0c0002 = 0x7f0c0002;
}
