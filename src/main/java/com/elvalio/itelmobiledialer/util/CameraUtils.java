/*
 * Holds the MediaFileType enum, which tells image from video.
 */
package com.elvalio.itelmobiledialer.util;

public final class CameraUtils {


    public enum MediaFileType {
        IMAGE, VIDEO;
    }

}
