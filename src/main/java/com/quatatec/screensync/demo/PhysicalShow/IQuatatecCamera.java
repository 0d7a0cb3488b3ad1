package com.quatatec.screensync.demo.PhysicalShow;

/**
 * Marker interface with no members, implemented by QuatatecCamera.
 */
public interface IQuatatecCamera {
}
