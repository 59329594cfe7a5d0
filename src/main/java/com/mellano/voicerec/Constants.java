/*
 * Declares an empty final class; it holds no fields or methods.
 */
package com.mellano.voicerec;

public final class Constants {
}
