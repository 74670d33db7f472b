package com.pelmetia.pelmetia;

/**
 * What a video's stream list says of the video.
 */
public class VideoMeta {
    /**
     * All fields are final, so an instance is fully visible to other threads once built.
     */
    public final String videoId;
    public final String title;
    public final String author;
    public final long lengthSeconds;

    public VideoMeta(String videoId, String title, String author, long lengthSeconds) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.lengthSeconds = lengthSeconds;
    }
}
