/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/** The entry points of the data layer, served by the in-process {@link DataLayer}. */
public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final MessageApi MessageApi = DataLayer.MESSAGES;
    public static final DataApi DataApi = DataLayer.DATA;
    public static final NodeApi NodeApi = DataLayer.NODES;

    private Wearable() {
    }
}
