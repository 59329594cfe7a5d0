/*
 * Declares an empty class that has no fields or methods.
 */
package com.evernote.user.types;

public class Constants {
}
