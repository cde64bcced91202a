/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.common.api;

/** Names an API that a client is built for. */
public final class Api {
    public Api(String name) {
    }
}
