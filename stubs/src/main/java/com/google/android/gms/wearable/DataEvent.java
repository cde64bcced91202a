/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

/** A change to a data item. */
public interface DataEvent extends Freezable<DataEvent> {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
