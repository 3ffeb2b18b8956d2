/*
 * Holds the string MainActivity uses as its log tag and tracked screen name.
 */
package com.mellabex.flashlight.constants;

public class Constants {

    public static final String MainActivity = "MainActivity";
}
