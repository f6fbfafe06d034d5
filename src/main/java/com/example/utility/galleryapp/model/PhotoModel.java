/*
 * A Serializable bean for one media-store row, so it can be written into a Bundle or Intent extra.
 * Most fields have only setters, and checked is the one state that is flipped after construction.
 */
package com.example.utility.galleryapp.model;

import java.io.Serializable;

/**
 * One picture or video row of the media store, with its selection state in the grids.
 */
public class PhotoModel implements Serializable {
    private int id;
    private String filename;
    private String album;
    private String date_;
    private String latitude;
    private String longitude;
    private String path;
    /**
     * Each new item starts unselected; toggleChecked flips the value, so two toggles restore it.
     */
    private boolean checked = false;

    public void setId(int id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setdate_(String date_) {
        this.date_ = date_;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
