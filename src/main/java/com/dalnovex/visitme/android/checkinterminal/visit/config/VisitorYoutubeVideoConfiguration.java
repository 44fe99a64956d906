/*
 * Holds settings for a video step: a video id, a minimum watch time in seconds, and skip and
 * volume flags, which default to "", 0, false and false. The JSON constructor sets each field to
 * its default and overwrites it only when its key is present and reads as the expected type. A
 * string that fails to parse gives the same values as the no-argument constructor.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorYoutubeVideoConfiguration {

    String youtubeVideoId;
    int minSecondsToWatch;
    boolean skipVideo;
    boolean volumeOn;

    public VisitorYoutubeVideoConfiguration(){

        youtubeVideoId = "";
        minSecondsToWatch = 0;
        skipVideo = false;
        volumeOn = false;
    }

    /**
     * For example, {"youtubeVideoId":"abc","volumeOn":true} gives id "abc", 0 seconds, skipVideo
     * false and volumeOn true.
     */
    public VisitorYoutubeVideoConfiguration(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        youtubeVideoId = "";
        if(jo.has("youtubeVideoId")){
            try {
                youtubeVideoId = jo.getString("youtubeVideoId");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // minSecondsToWatch is stored as read, with no range check, so a negative value from the
        // JSON is kept.
        minSecondsToWatch = 0;
        if(jo.has("minSecondsToWatch")){
            try {
                minSecondsToWatch = jo.getInt("minSecondsToWatch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            minSecondsToWatch = 0;
        }
        // Each flag is read on its own, so an unreadable skipVideo value leaves the reading of
        // volumeOn unaffected.
        skipVideo = false;
        if(jo.has("skipVideo")){
            try {
                skipVideo = jo.getBoolean("skipVideo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            skipVideo = false;
        }

        volumeOn = false;
        if(jo.has("volumeOn")){
            try {
                volumeOn = jo.getBoolean("volumeOn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            volumeOn = false;
        }
    }

    public String getYoutubeVideoId() {
        return youtubeVideoId;
    }

    public void setYoutubeVideoId(String youtubeVideoId) {
        this.youtubeVideoId = youtubeVideoId;
    }

    public int getMinSecondsToWatch() {
        return minSecondsToWatch;
    }

    public void setMinSecondsToWatch(int minSecondsToWatch) {
        this.minSecondsToWatch = minSecondsToWatch;
    }

    public boolean isSkipVideo() {
        return skipVideo;
    }

    public void setSkipVideo(boolean skipVideo) {
        this.skipVideo = skipVideo;
    }

    public boolean isVolumeOn() {
        return volumeOn;
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }
}
