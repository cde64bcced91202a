package com.velnenor.actioncamerawearbase.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;

import java.util.List;

/**
 * Class used for reading a {@link DataEventBuffer}.
 */
public abstract class DataEventBufferReader {
    /**
     * Posts reading to the handler's thread, so the events are processed after this constructor
     * returns rather than during it. The events are frozen first, because the buffer is released
     * when the data callback that built this reader returns.
     */
    public DataEventBufferReader(DataEventBuffer dataEvents, Handler handler) {
        final List<DataEvent> events =
                dataEvents == null ? null : FreezableUtils.freezeIterable(dataEvents);
        handler.post(new Runnable() {
            @Override
            public void run() {
                read(events);
            }
        });
    }

    public DataEventBufferReader(DataEventBuffer dataEvents, Looper looper) {
        this(dataEvents, new Handler(looper));
    }

    /**
     * Reads the buffer straight away, inside the constructor, so callbacks run before any subclass
     * field initialisers have run.
     */
    public DataEventBufferReader(DataEventBuffer dataEvents) {
        read(dataEvents);
    }

    private final void read(Iterable<DataEvent> dataEvents) {
        if (dataEvents != null) {
            // Frozen copies stay usable without the buffer.
            List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            for (DataEvent dataEvent : events) {
                // Events of any other type are skipped.
                if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
                    onDataDeleted(dataEvent);
                } else if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                    onDataChanged(dataEvent);
                }
            }
        }
    }

    public abstract void onDataChanged(DataEvent dataEvent);

    public void onDataDeleted(DataEvent dataEvent) {
        // empty to be overriden when needed
    }
}
