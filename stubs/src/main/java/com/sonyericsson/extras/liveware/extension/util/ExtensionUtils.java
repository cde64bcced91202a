/* Stand-in for the accessory host's extension SDK (not served by any registry): its helpers. */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/** Helpers of the extension SDK. */
public final class ExtensionUtils {

    private ExtensionUtils() {
    }

    /**
     * The URI through which the host reads one of the extension's resources, for example an icon
     * named in the registration.
     */
    public static String getUriString(Context context, int resourceId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(Integer.toString(resourceId))
                .build()
                .toString();
    }
}
