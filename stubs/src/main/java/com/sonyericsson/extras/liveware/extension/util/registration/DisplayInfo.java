/* Stand-in for the accessory host's extension SDK (not served by any registry): a display of an
 * accessory, as the in-memory host registry holds it. */
package com.sonyericsson.extras.liveware.extension.util.registration;

/** A display of an accessory, in pixels. */
public class DisplayInfo {

    private final int mWidth;
    private final int mHeight;

    public DisplayInfo(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
