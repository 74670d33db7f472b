/*
 * Runs one extraction per instance, since an AsyncTask can execute only once. The watch link's
 * JSON is parsed on a pool thread into video details and an itag-to-stream map. Both are handed,
 * together with the play flag, to the subclass callback on the main thread.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the stream list of a video's watch link through the app's HttpRequest and hands the
 * streams, keyed by itag, to onExtractionComplete on the main thread, or null when it fails.
 */
public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {

    private boolean mPlayWhenReady;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes those writes
     * visible on the main thread.
     */
    private VideoMeta mVideoMeta;

    public YouTubeExtractor(Context context) {
    }

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM,
                        boolean playWhenReady, String tag) {
        mPlayWhenReady = playWhenReady;
        // The thread pool lets several extractions run in parallel instead of queueing on
        // AsyncTask's serial default. Only playWhenReady is kept from this call's flags.
        executeOnExecutor(THREAD_POOL_EXECUTOR, youtubeLink);
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        try {
            HttpRequest request = HttpRequest.get(links[0]);
            if (!request.ok()) {
                return null;
            }
            JSONObject video = new JSONObject(HttpRequest.getUserHttpResponseData(request));
            // The video details are set before the streams are parsed, so a later parse failure
            // can still pass them along with null streams.
            mVideoMeta = new VideoMeta(video.getString("videoId"), video.getString("title"),
                    video.getString("author"), video.getLong("lengthSeconds"));
            JSONArray streams = video.getJSONArray("streams");
            SparseArray<YtFile> ytFiles = new SparseArray<YtFile>();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                // If two streams share an itag, the later one replaces the earlier.
                ytFiles.put(stream.getInt("itag"), new YtFile(stream.getString("url")));
            }
            return ytFiles.size() > 0 ? ytFiles : null;
        } catch (JSONException | HttpRequest.HttpRequestException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, mVideoMeta, mPlayWhenReady);
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta,
                                                 boolean playWhenReady);
}
