package com.belrazo.mxvideo.capture;

/** One capture format a camera supports: its size and the frame rate used with it. */
public class MXCameraCapability {
    public int width;
    public int height;
    public int fps;

    @Override
    public String toString() {
        return "MXCameraCapability{" + width + "x" + height + "@" + fps + "}";
    }
}
