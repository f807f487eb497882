/*
 * Holds one video's values for the getVideos answer. It has no getters, so the fields are read
 * only by reflective serialization, and the single constructor sets them all in declaration order.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

/**
 * One video of the device as getVideos answers it: Gson writes each field as a JSON key.
 */
public class VideoFileModel {
    private String fileName;
    private String folderName;
    private String path;
    private int duration;
    private String resolution;
    /**
     * The media store row id; the tests find it equal to the id the row was inserted with.
     */
    private int id;
    /**
     * Empty rather than null when the video has no thumbnail row, as the tests check.
     */
    private String thumbPath;
    /**
     * The file's length in bytes, so a 3-byte file lists size 3.
     */
    private long size;
    private String latitude;
    private String longitude;
    private String dateTaken;
    private String uri;
    private int height;
    private int width;
    private int rotation;

    public VideoFileModel(String fileName, String folderName, String path, int duration, String resolution, int id,
                          String thumbPath, long size, String latitude, String longitude, String dateTaken, String uri,
                          int height, int width, int rotation) {
        this.fileName = fileName;
        this.folderName = folderName;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
        this.id = id;
        this.thumbPath = thumbPath;
        this.size = size;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dateTaken = dateTaken;
        this.uri = uri;
        this.height = height;
        this.width = width;
        this.rotation = rotation;
    }
}
