/*
 * Declares an empty class with no fields or methods.
 */
package com.quatatec.screensync.demo.floatwindow.brush;

public class PointXYBean {
}
