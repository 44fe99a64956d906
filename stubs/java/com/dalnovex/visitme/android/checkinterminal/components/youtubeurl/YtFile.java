/*
 * Stand-in for the YouTube extractor (android-youtubeExtractor), which needs YouTube: only the
 * members that the project calls. It finds a video's stream at the address that the setting
 * youtube.baseurl points to (a server on this machine), as <base><videoId>.mp4.
 */
package com.dalnovex.visitme.android.checkinterminal.components.youtubeurl;

/** One stream of a video. */
public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
