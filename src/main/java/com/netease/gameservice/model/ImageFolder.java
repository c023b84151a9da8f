package com.netease.gameservice.model;

/**
 * A folder of pictures on the device, as listed by the picture picker: its path, its name, the
 * first picture (used as the cover) and how many pictures it holds.
 */
public class ImageFolder {

    private String dir;
    private String firstImagePath;
    private String name;
    private int count;

    public String getDir() {
        return dir;
    }

    /** Also sets the name to the last segment of the path, e.g. "/sdcard/DCIM" gives "DCIM". */
    public void setDir(String dir) {
        this.dir = dir;
        // A path without "/" gives -1, so the whole path becomes the name. A path ending in "/"
        // gives an empty name.
        int lastIndexOf = dir.lastIndexOf("/");
        this.name = dir.substring(lastIndexOf + 1);
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getName() {
        return name;
    }

    /**
     * Overrides the name that setDir derived, so call it after setDir.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
