package com.example.utility.galleryapp.model;

import java.io.Serializable;

/**
 * A video album: its bucket name and the path of the video shown as its thumbnail.
 */
public class VideoAlbumsModel implements Serializable {
    private String albumName;
    private String thumbnailPath;

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
