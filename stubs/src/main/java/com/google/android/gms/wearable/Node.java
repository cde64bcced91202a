/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

/** A device attached to the data layer. */
public interface Node {
    String getId();
}
