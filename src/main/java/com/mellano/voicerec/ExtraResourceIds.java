package com.mellano.voicerec;

/**
 * Same as ResourceIds: this constant is inlined into every class that reads it.
 */
public final class ExtraResourceIds {
    public static final int resourceId = 2131034112;
}
