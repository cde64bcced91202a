/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.common.data;

/** An object that can be copied into a form that outlives its buffer. */
public interface Freezable<T> {
    T freeze();
}
