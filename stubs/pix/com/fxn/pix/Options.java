// Stand-in for the Pix picker library's Options: the settings the app's own picker (views.custom.Pix)
// reads, set through a chained builder and passed along as a Serializable.
package com.fxn.pix;

import android.content.pm.ActivityInfo;

import java.io.Serializable;

public class Options implements Serializable {

    public enum Mode { Picture }

    private int requestCode = 0;
    private int spanCount = 4;
    private int count = 1;
    private boolean frontfacing = false;
    private Mode mode = Mode.Picture;
    private boolean excludeVideos = false;
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private String path = "/DCIM/Camera";

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) { this.requestCode = requestCode; return this; }
    public Options setSpanCount(int spanCount) { this.spanCount = spanCount; return this; }
    public Options setCount(int count) { this.count = count; return this; }
    public Options setFrontfacing(boolean frontfacing) { this.frontfacing = frontfacing; return this; }
    public Options setMode(Mode mode) { this.mode = mode; return this; }
    public Options setExcludeVideos(boolean excludeVideos) { this.excludeVideos = excludeVideos; return this; }
    public Options setScreenOrientation(int screenOrientation) { this.screenOrientation = screenOrientation; return this; }
    public Options setPath(String path) { this.path = path; return this; }

    public int getRequestCode() { return requestCode; }
    public int getSpanCount() { return spanCount; }
    public int getCount() { return count; }
    public boolean isFrontfacing() { return frontfacing; }
    public Mode getMode() { return mode; }
    public boolean isExcludeVideos() { return excludeVideos; }
    public int getScreenOrientation() { return screenOrientation; }
    public String getPath() { return path; }
}
