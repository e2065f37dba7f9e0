/*
 * Two constant string arrays: three resolutions written as NxM and three frame rates.
 */
package com.aldelin.voip.util;

public class VideoOptions {

    public final static String[] RESOLUTIONS = {"288x352", "480x640", "720x1280"};

    public final static String[] FRAME_RATES = {"15","24","30"};

}
