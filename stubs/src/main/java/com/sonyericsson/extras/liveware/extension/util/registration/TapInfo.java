/* Stand-in for the accessory host's extension SDK (not served by any registry): a tap an
 * accessory senses, as the in-memory host registry holds it. */
package com.sonyericsson.extras.liveware.extension.util.registration;

/**
 * A tap an accessory senses, by its action (see ControlExtension.TAP_ACTION_SHORT and
 * TAP_ACTION_LONG).
 */
public class TapInfo {

    private final int mTapAction;

    public TapInfo(int tapAction) {
        mTapAction = tapAction;
    }

    public int getTapAction() {
        return mTapAction;
    }
}
