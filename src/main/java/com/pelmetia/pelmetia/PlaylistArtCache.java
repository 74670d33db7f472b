/*
 * Keeps playlist artwork in memory as a pair of bitmaps per art URL, with the large image at index
 * 0 and the icon at index 1, and loads pairs that are missing. fetch first tries the LruCache,
 * then the database row for the playlist id, and only then downloads and rescales the image on an
 * AsyncTask. A download stores its result in the cache and, unless the playlist id is "0", in the
 * database. Callers get the pair through a FetchListener, right away on a cache or database hit
 * and on the UI thread after a download. The shared UserInfoContainer.activeTasks counter goes up
 * before each download is dispatched and down when its background work starts.
 */
package com.pelmetia.pelmetia;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;

import com.pelmetia.pelmetia.utils.BitmapHelper;
import com.pelmetia.pelmetia.utils.LogHelper;

import java.io.IOException;
import java.util.HashMap;

public class PlaylistArtCache {

    private final String TAG = LogHelper.makeLogTag(PlaylistArtCache.class);
    public static final int BIG_BITMAP_INDEX = 0;
    public static final int ICON_BITMAP_INDEX = 1;
    private final int MAX_ALBUM_ART_CACHE_SIZE = 2097152000;
    private final int MAX_ART_WIDTH = 800;
    private final int MAX_ART_HEIGHT = 480;
    private final int MAX_ART_WIDTH_ICON = 128;
    private final int MAX_ART_HEIGHT_ICON = 128;

    private final LruCache<String, Bitmap[]> mCache;

    public PlaylistArtCache(int baseSize) {
        mCache = new LruCache<String, Bitmap[]>(baseSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] bitmap) {
                // The cache limit baseSize is measured in bytes, because each entry weighs the
                // byte count of both bitmaps together; e.g. an 800x480 and a 128x128 bitmap at 4
                // bytes per pixel weigh 1,536,000 + 65,536 = 1,601,536.
                return bitmap[0].getByteCount()+ bitmap[1].getByteCount();
            }
        };
    }


    // Return one of the bitmaps that is being cached with the key
    public Bitmap getBigImage (String artUrl) {
        Bitmap[] bitmap = mCache.get(artUrl);
        // Null when the URL has no entry, including after it was evicted as least recently used.
        return (bitmap == null) ? null : bitmap[BIG_BITMAP_INDEX];
    }

    // Return one of the bitmaps that is being cached with the key
    public Bitmap getIconImage (String artUrl) {
        Bitmap[] bitmap = mCache.get(artUrl);
        return (bitmap == null) ? null : bitmap[ICON_BITMAP_INDEX];
    }

    // Return the array of both bitmaps that is being cached with the key
    public Bitmap[] getBitmap (String artUrl)
    {
        return mCache.get(artUrl);
    }

    /**
     * Both array slots must be non-null, since sizeOf reads the byte count of each; an existing
     * entry for the same URL is replaced.
     */
    public void putBitmap (String artUrl, Bitmap[] ret)
    {
        mCache.put(artUrl, ret);
    }

    public abstract static class FetchListener {
        public abstract void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage);

        /**
         * Does nothing by default, so listeners override it only when they handle failures.
         */
        public void onError(String artUrl, Exception e) { }
    }

    //
    // Get the &ltBitmap&gt for this url from the cache if present.
    // If not, start an AsyncTask to fetch it, call listener.onFetched()
    // when it's done.
    //
    public void fetch(final String artUrl, final String plid, final FetchListener listener) {
        // A hit calls the listener at once on the calling thread, and no task is created or
        // counted.
        Bitmap[] ret = mCache.get(artUrl);
        if (ret != null) {
            LogHelper.d(TAG, "getOrFetch: album art is in cache, using it", artUrl);
            listener.onFetched(artUrl, ret[BIG_BITMAP_INDEX], ret[ICON_BITMAP_INDEX]);
            return;
        }

        LogHelper.d(TAG, "getOrFetch: starting asynctask to fetch ", artUrl);

        //try to fetch the bitmaps from DB first
        if (!plid.isEmpty())
        {
            // Playlist id "0" skips the database both here and when saving, so such art is kept
            // only in memory; plid must be non-null because isEmpty is called on it.
            if (!plid.equals("0")) {
                Bitmap[] ret2 = UserInfoContainer.mDb.getPlaylistImageBitmap(plid);
                if (ret2 != null) {
                    mCache.put(artUrl, ret2);
                    listener.onFetched(artUrl, ret2[BIG_BITMAP_INDEX], ret2[ICON_BITMAP_INDEX]);
                    return;
                }
            }
        }

        final AsyncTask<Void,Void,Bitmap[]> task
                = new AsyncTask<Void,Void,Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void[] objects) {
                Bitmap[] ret = null;
                try {
                    // Decrementing as soon as background work begins means the counter tracks
                    // tasks still waiting to start, not ones still downloading.
                    synchronized (UserInfoContainer.class) { UserInfoContainer.activeTasks--; }
                    Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(artUrl,
                            MAX_ART_WIDTH, MAX_ART_HEIGHT);

                    // A null or zero-sized image leaves the result null, which onPostExecute
                    // reports through onError.
                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                        Bitmap icon = BitmapHelper.scaleBitmap(bitmap,
                                MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);
                        Bitmap[] bitmaps = new Bitmap[] {bitmap, icon};
                        mCache.put(artUrl, bitmaps);
                        if (!plid.equals("0")) {
                            //
                            //Add bitmaps to DB to retrieve & cache them locally
                            //
                            HashMap<String, String> values = new HashMap<>();
                            values.put("pl_id", plid);
                            values.put("img_link", artUrl);
                            UserInfoContainer.mDb.addPlaylistBitmapEntry(values, bitmaps);
                        }
                        ret = bitmaps;
                    }
                } catch (IOException e) {
                    return ret;
                }
                LogHelper.d(TAG, "doInBackground: putting bitmap in cache. cache size=" +
                        mCache.size());
                return ret;
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                if (bitmaps == null) {
                    listener.onError(artUrl, new IllegalArgumentException("got null bitmaps"));
                } else {
                    listener.onFetched(artUrl, bitmaps[0], bitmaps[1]);

                }
            }
        };

        // When the count reaches exactly maxThPoolSize, the task is posted 2000 ms later on the
        // calling thread's Looper and then runs on the serial executor instead of the thread pool;
        // the Handler requires fetch to be called from a thread that has a Looper.
        synchronized (UserInfoContainer.class) { ++UserInfoContainer.activeTasks; }
        if (UserInfoContainer.activeTasks==UserInfoContainer.maxThPoolSize) {
            // Queues the task two seconds later, without blocking the calling thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }, 2000);
        }  else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }
}
