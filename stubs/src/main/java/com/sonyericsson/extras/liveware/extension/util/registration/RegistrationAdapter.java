/* Stand-in for the accessory host's extension SDK (not served by any registry): the extension's
 * access to the hosts' registration data. The host programs are not rebuilt: this in-memory host
 * registry is filled by an example or a test. */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory host registry: the host applications by package name (each with its accessories)
 * and the registrations of extensions by key.
 */
public final class RegistrationAdapter {

    private static final Map<String, HostApplicationInfo> sHosts = new LinkedHashMap<>();
    private static final Map<String, ContentValues> sRegistrations = new LinkedHashMap<>();

    private RegistrationAdapter() {
    }

    /** The host application installed under the package name, or null. */
    public static synchronized HostApplicationInfo getHostApplication(Context context,
            String hostAppPackageName) {
        return sHosts.get(hostAppPackageName);
    }

    /** Host side: installs a host application (replacing one of the same package). */
    public static synchronized HostApplicationInfo addHostApplication(HostApplicationInfo host) {
        sHosts.put(host.getPackageName(), host);
        return host;
    }

    /** Host side: the registration values stored under the extension key, or null. */
    public static synchronized ContentValues getRegistration(String extensionKey) {
        ContentValues values = sRegistrations.get(extensionKey);
        return values == null ? null : new ContentValues(values);
    }

    /** Host side: forgets every host and registration, as a device starting afresh. */
    public static synchronized void reset() {
        sHosts.clear();
        sRegistrations.clear();
    }

    /**
     * Registers an extension with every host: stores its configuration with the API versions and
     * back-key choice it asks for, and, for each host, the accessories it supports.
     *
     * @throws IllegalArgumentException if the registration's key is not the extension's key or it
     *         targets a control API version below the one it requires
     */
    public static synchronized void registerExtension(Context context, String extensionKey,
            RegistrationInformation information) {
        ContentValues values = new ContentValues(
                information.getExtensionRegistrationConfiguration());
        if (!extensionKey.equals(values.getAsString("extension_key"))) {
            throw new IllegalArgumentException("extension_key " + values.get("extension_key")
                    + " is not the service's key " + extensionKey);
        }
        if (information.getTargetControlApiVersion()
                < information.getRequiredControlApiVersion()) {
            throw new IllegalArgumentException("target control API below the required one");
        }
        values.put("requiredControlApiVersion", information.getRequiredControlApiVersion());
        values.put("targetControlApiVersion", information.getTargetControlApiVersion());
        values.put("requiredWidgetApiVersion", information.getRequiredWidgetApiVersion());
        values.put("requiredSensorApiVersion", information.getRequiredSensorApiVersion());
        values.put("requiredNotificationApiVersion",
                information.getRequiredNotificationApiVersion());
        values.put("controlInterceptsBackButton", information.controlInterceptsBackButton());
        sRegistrations.put(extensionKey, values);
        for (HostApplicationInfo host : sHosts.values()) {
            List<DeviceInfo> supported = new ArrayList<>();
            for (DeviceInfo device : host.getDevices()) {
                if (information.isControlDeviceSupported(device)) {
                    supported.add(device);
                }
            }
            host.setSupportedDevices(extensionKey, supported);
        }
    }
}
