/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import android.net.Uri;

/** A stored data item: its address and bytes. */
public interface DataItem {
    Uri getUri();

    byte[] getData();
}
