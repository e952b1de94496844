/*
 * Immutable record built by Utility.parseJson and parseJsonUnsplash. Its id drives the sync
 * adapter's new-item check and names saved files. url_low holds the small image and url_high the
 * full one.
 */
package com.valtarel.zallpaper.model;

import java.io.Serializable;

/**
 * One wallpaper of the server's list. It travels to the wallpaper screen as an Intent extra.
 */
public class ImageInfo implements Serializable {

    private int id;
    private String name;
    private String url_low;
    private String url_high;

    public ImageInfo(int id, String name, String url_low, String url_high) {
        this.id = id;
        this.name = name;
        this.url_low = url_low;
        this.url_high = url_high;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl_low() {
        return url_low;
    }

    public String getUrl_high() {
        return url_high;
    }
}
