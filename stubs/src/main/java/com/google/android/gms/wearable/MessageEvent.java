/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

/** A message received from another node. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
