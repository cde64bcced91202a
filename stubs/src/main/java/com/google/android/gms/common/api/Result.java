/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.common.api;

/** The result of a data-layer call. */
public interface Result {
}
