/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.common;

/** Why a data-layer connection failed. */
public final class ConnectionResult {
}
