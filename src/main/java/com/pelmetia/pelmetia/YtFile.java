package com.pelmetia.pelmetia;

/**
 * One stream of a video, as YouTubeExtractor finds it.
 */
public class YtFile {
    private final String url;

    public YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
