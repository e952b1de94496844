/*
 * Immutable value that Utility.getImageFiles builds for each image it finds. The thumbnail path is
 * derived from the image name and is never checked, so it may name a file that does not exist.
 */
package com.valtarel.zallpaper.model;

/**
 * A wallpaper saved on the device: the paths of its image file and of its thumbnail.
 */
public class ImageData {

    private String imageLocation;
    private String thumbnailLocation;

    public ImageData(String imageLocation, String thumbnailLocation) {
        this.imageLocation = imageLocation;
        this.thumbnailLocation = thumbnailLocation;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public String getThumbnailLocation() {
        return thumbnailLocation;
    }
}
