/*
 * Declares one hook that fills a Transformation for a child view and returns a boolean result.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene;

import android.view.View;
import android.view.animation.Transformation;

public interface ITransformation {

    boolean getChildTransformation(View child, Transformation transformation);
}
