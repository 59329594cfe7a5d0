package com.mellano.voicerec;

/**
 * String resource ids written in decimal. Each name gives the same value in hex, for example
 * 0x7f0a001b = 2131361819, so a new entry must keep the two forms equal.
 * res/values/public.xml pins each number to a string of res/values/strings.xml.
 */
public final class StringIds {
    public static final int string_7f0a001b = 2131361819;
    public static final int string_7f0a0019 = 2131361817;
    public static final int string_7f0a0017 = 2131361815;
    public static final int string_7f0a001a = 2131361818;
    public static final int string_7f0a001c = 2131361820;
    public static final int string_7f0a0007 = 2131361799;
    public static final int string_7f0a0005 = 2131361797;
    public static final int string_7f0a0002 = 2131361794;
    public static final int string_7f0a0003 = 2131361795;
    public static final int string_7f0a0004 = 2131361796;
    public static final int string_7f0a0008 = 2131361800;
    public static final int string_7f0a0006 = 2131361798;
    public static final int string_7f0a000b = 2131361803;
    public static final int string_7f0a000a = 2131361802;
    public static final int string_7f0a0009 = 2131361801;
    public static final int string_7f0a0001 = 2131361793;
    public static final int string_7f0a0000 = 2131361792;
    public static final int string_7f0a000c = 2131361804;
    public static final int string_7f0a000d = 2131361805;
    public static final int string_7f0a000e = 2131361806;
    public static final int string_7f0a0010 = 2131361808;
    public static final int string_7f0a0011 = 2131361809;
    public static final int string_7f0a000f = 2131361807;
    public static final int string_7f0a0012 = 2131361810;
    public static final int string_7f0a0013 = 2131361811;
    public static final int string_7f0a0014 = 2131361812;
    public static final int string_7f0a0015 = 2131361813;
    public static final int string_7f0a0016 = 2131361814;
    public static final int string_7f0a0018 = 2131361816;

    // Strings by the names the code uses; each is one of the numbers above.
    public static final int appName = R.string.app_name;
}
