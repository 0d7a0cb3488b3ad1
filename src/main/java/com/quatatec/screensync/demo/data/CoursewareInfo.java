package com.quatatec.screensync.demo.data;

/**
 * A courseware entry of the receiver.
 */
public class CoursewareInfo {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
