/*
 * Holds two shared string constants: an activity bundle key and a USB permission action name.
 */
package com.dormerex.cyberlib.common;

public class Constants {
    public final static String ACTIVITY_BUNDLE = "activity_bundle";
    public final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
}
