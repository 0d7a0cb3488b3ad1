package com.quatatec.screensync.demo.data;

import android.graphics.Path;

/**
 * A drawn stroke: its path on screen and the points as sent.
 */
public class PathRecord {

    private Path path;
    private String points;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}
