package com.mellano.voicerec;

/**
 * Layout resource ids in the 0x7f04 range. Each name repeats its own value in hex.
 * res/values/public.xml pins each number to a layout; the names the code uses follow the list.
 */
public final class LayoutIds {
    public static final int layout_7f040000 = 0x7f040000;
    public static final int layout_7f04001a = 0x7f04001a;
    public static final int layout_7f040001 = 0x7f040001;
    public static final int layout_7f040002 = 0x7f040002;
    public static final int layout_7f040003 = 0x7f040003;
    public static final int layout_7f040004 = 0x7f040004;
    public static final int layout_7f040005 = 0x7f040005;
    public static final int layout_7f040006 = 0x7f040006;
    public static final int layout_7f040007 = 0x7f040007;
    public static final int layout_7f040008 = 0x7f040008;
    public static final int layout_7f040009 = 0x7f040009;
    public static final int layout_7f04000a = 0x7f04000a;
    public static final int layout_7f04000b = 0x7f04000b;
    public static final int layout_7f04000c = 0x7f04000c;
    public static final int layout_7f04000d = 0x7f04000d;
    public static final int layout_7f04000e = 0x7f04000e;
    public static final int layout_7f04000f = 0x7f04000f;
    public static final int layout_7f040010 = 0x7f040010;
    public static final int layout_7f040011 = 0x7f040011;
    public static final int layout_7f040012 = 0x7f040012;
    public static final int layout_7f040013 = 0x7f040013;
    public static final int layout_7f040014 = 0x7f040014;
    public static final int layout_7f040015 = 0x7f040015;
    public static final int layout_7f040016 = 0x7f040016;
    public static final int layout_7f040017 = 0x7f040017;
    public static final int layout_7f040018 = 0x7f040018;
    public static final int layout_7f040019 = 0x7f040019;

    // Layouts by the names the code uses; each is one of the numbers above.
    public static final int main = R.layout.main;
    public static final int conversationRow = R.layout.conversation_row;
    public static final int checkedListItem = R.layout.checked_list_item;
    public static final int widgetLayout = R.layout.widget_layout;
    public static final int console = R.layout.console;
    public static final int consoleHeader = R.layout.console_header;
    public static final int IMAGE_VIEWER = R.layout.image_viewer;
    /** MapsActivity's map screen on small screens. */
    public static final int G = R.layout.map_screen;
    /** MapsActivity's map screen on large screens. */
    public static final int H = R.layout.map_screen_large;
    /** MapsActivity's map screen on large screens in the alternate layout. */
    public static final int I = R.layout.map_screen_large_alt;
    /** CarMode's page: the views CarMode looks up through ResourceIds. */
    public static final int carMode = R.layout.car_mode;
}
