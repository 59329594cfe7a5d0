package com.mellano.voicerec;

/**
 * Same as ResourceIds: this constant is inlined into every class that reads it.
 * res/values/public.xml pins it to the widget provider info, res/xml/eva_widget_info.xml.
 */
public final class ExtraResourceIds {
    public static final int resourceId = 2131034112;
}
