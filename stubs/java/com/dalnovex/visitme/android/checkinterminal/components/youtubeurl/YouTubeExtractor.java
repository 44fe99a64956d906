/*
 * Stand-in for the YouTube extractor (android-youtubeExtractor), which needs YouTube: only the
 * members that the project calls. It finds a video's stream at the address that the setting
 * youtube.baseurl points to (a server on this machine), as <base><videoId>.mp4.
 */
package com.dalnovex.visitme.android.checkinterminal.components.youtubeurl;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a video's streams off the UI thread and reports them on it: the 720p MP4 stream (itag 22)
 * when the server has the video, null when it has not or cannot be reached.
 */
public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {

    /** The setting naming where videos are served. */
    public static final String BASE_URL_SETTING = "youtube.baseurl";
    static final int ITAG_MP4_720P = 22;

    public YouTubeExtractor(Context context) {
    }

    public abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, youtubeLink);
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        String videoId = Uri.parse(links[0]).getQueryParameter("v");
        String base = System.getProperty(BASE_URL_SETTING);
        if (videoId == null || base == null) {
            return null;
        }
        String url = base + videoId + ".mp4";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        SparseArray<YtFile> files = new SparseArray<YtFile>();
        files.put(ITAG_MP4_720P, new YtFile(url));
        return files;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, ytFiles == null ? null : new VideoMeta());
    }
}
