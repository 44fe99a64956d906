/*
 * Checks a screen size against a fixed list of landscape 16:9 resolutions, and computes the 16:9
 * height for a given width.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ResolutionChecking16To9 {

    static Set<String> resolutions = new HashSet<>(Arrays.asList( "640 x 360" , "854 x 480" , "960 x 540" , "1024 x 576" ,
                                                                  "1280 x 720" , "1366 x 768" , "1600 x 900" , "1920 x 1080" ,
                                                                  "2048 x 1152" , "2560 x 1440" , "3200 x 1800" , "3840 x 2160" ,
                                                                  "5120 x 2880" , "7680 x 4320" , "15360 x 8640" , "30720 x 17280" ,
                                                                  "61440 x 34560" , "122880 x 69120" ));

    public static boolean isResolution16To9(int screenWidth, int screenHeight){
        // Matches only exact listed strings: 1920 by 1080 gives true, while 1080 by 1920, or an
        // unlisted 16:9 size such as 1440 by 810, gives false.
        if(resolutions.contains(String.valueOf(screenWidth) + " x " + String.valueOf(screenHeight))){
            return true;
        }else
            return false;
    }

    public static int convertWidthTo16To9Height(int width){
        // Uses float division, then rounds: 1000 gives 62.5 × 9 = 562.5, rounded to 563.
        return Math.round(width/16f * 9);
    }
}
