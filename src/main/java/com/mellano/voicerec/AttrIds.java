/*
 * Holds 56 attribute resource ids as compile-time int constants, each equal to the hex digits in
 * its own name, and together they cover every value from 0x7f010000 through 0x7f010037 exactly
 * once, so the run has no gap and no duplicate and its next unused number is 0x7f010038.
 */
package com.mellano.voicerec;

/**
 * Attribute resource ids in the 0x7f01 range. Each name carries its own value in hex. They are
 * listed out of numeric order, so a new id must be checked against the whole list for duplicates.
 * res/values/public.xml pins each number to an attribute of res/values/attrs.xml.
 */
public final class AttrIds {
    /**
     * These are static final ints set from constant expressions, so javac copies the values into
     * every class that reads them, and a changed value reaches those classes only after they are
     * recompiled.
     */
    public static final int attr_7f010027 = 0x7f010027;
    public static final int attr_7f010016 = 0x7f010016;
    public static final int attr_7f010017 = 0x7f010017;
    public static final int attr_7f010018 = 0x7f010018;
    public static final int attr_7f010033 = 0x7f010033;
    public static final int attr_7f010032 = 0x7f010032;
    public static final int attr_7f01000e = 0x7f01000e;
    public static final int attr_7f010019 = 0x7f010019;
    public static final int attr_7f010010 = 0x7f010010;
    public static final int attr_7f010028 = 0x7f010028;
    public static final int attr_7f010029 = 0x7f010029;
    public static final int attr_7f01002a = 0x7f01002a;
    public static final int attr_7f010034 = 0x7f010034;
    public static final int attr_7f010035 = 0x7f010035;
    public static final int attr_7f010036 = 0x7f010036;
    public static final int attr_7f010013 = 0x7f010013;
    public static final int attr_7f010011 = 0x7f010011;
    public static final int attr_7f010037 = 0x7f010037;
    public static final int attr_7f010006 = 0x7f010006;
    public static final int attr_7f010007 = 0x7f010007;
    public static final int attr_7f010008 = 0x7f010008;
    public static final int attr_7f010009 = 0x7f010009;
    public static final int attr_7f01000a = 0x7f01000a;
    public static final int attr_7f01000b = 0x7f01000b;
    public static final int attr_7f01000c = 0x7f01000c;
    public static final int attr_7f010020 = 0x7f010020;
    public static final int attr_7f010001 = 0x7f010001;
    public static final int attr_7f010022 = 0x7f010022;
    public static final int attr_7f010023 = 0x7f010023;
    public static final int attr_7f010021 = 0x7f010021;
    public static final int attr_7f01000d = 0x7f01000d;
    public static final int attr_7f010002 = 0x7f010002;
    public static final int attr_7f010003 = 0x7f010003;
    public static final int attr_7f010004 = 0x7f010004;
    public static final int attr_7f010005 = 0x7f010005;
    public static final int attr_7f010024 = 0x7f010024;
    public static final int attr_7f01002b = 0x7f01002b;
    public static final int attr_7f01001a = 0x7f01001a;
    public static final int attr_7f010014 = 0x7f010014;
    public static final int attr_7f010012 = 0x7f010012;
    public static final int attr_7f01000f = 0x7f01000f;
    public static final int attr_7f01001b = 0x7f01001b;
    public static final int attr_7f010025 = 0x7f010025;
    public static final int attr_7f01002c = 0x7f01002c;
    public static final int attr_7f01002f = 0x7f01002f;
    public static final int attr_7f01002e = 0x7f01002e;
    public static final int attr_7f010030 = 0x7f010030;
    public static final int attr_7f01002d = 0x7f01002d;
    public static final int attr_7f010031 = 0x7f010031;
    public static final int attr_7f01001f = 0x7f01001f;
    public static final int attr_7f01001c = 0x7f01001c;
    public static final int attr_7f01001d = 0x7f01001d;
    /**
     * The lowest value of the run, 0x7f010000, sits near the end of the list, so position says
     * nothing about numeric order; check a new id by value, not by where it would fall in the
     * list.
     */
    public static final int attr_7f010000 = 0x7f010000;
    public static final int attr_7f010015 = 0x7f010015;
    public static final int attr_7f010026 = 0x7f010026;
    /**
     * The last declaration, 0x7f01001e, fills the place between 0x7f01001d and 0x7f01001f in the
     * numeric run.
     */
    public static final int attr_7f01001e = 0x7f01001e;
}
