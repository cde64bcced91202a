/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The data events handed to a data listener in one call. */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    public DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    /** Frees the events, as the data layer does once the listener that got them returns. */
    public void release() {
        mEvents.clear();
    }
}
