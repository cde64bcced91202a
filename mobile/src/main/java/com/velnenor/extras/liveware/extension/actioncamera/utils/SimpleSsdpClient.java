package com.velnenor.extras.liveware.extension.actioncamera.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Finds the camera on the network it is connected to: an SSDP search for the camera's remote API
 * service, then the device description at the LOCATION of the first answer.
 * <p>
 * The search goes to the address in the system property {@value #ADDRESS_PROPERTY} (host:port),
 * by default the standard SSDP multicast group {@value #DEFAULT_ADDRESS}.
 */
public final class SimpleSsdpClient {

    private static final String LOG_TAG = SimpleSsdpClient.class.getSimpleName();

    /** The system property holding the search address, host:port. */
    public static final String ADDRESS_PROPERTY = "actioncamera.ssdp.address";

    public static final String DEFAULT_ADDRESS = "239.255.255.250:1900";

    /** The search target: the camera's remote API service. */
    public static final String SEARCH_TARGET = "urn:schemas-upnp-org:service:ActionCameraApi:1";

    /** Time in milliseconds a search waits for answers. */
    public static final int SEARCH_TIMEOUT = 4000;

    private static final int MX = 1; // seconds an answer may be delayed

    private SimpleSsdpClient() {
    }

    /**
     * Searches for the camera. Blocks, so call it off the main thread.
     *
     * @param timeout time in milliseconds to wait for an answer
     * @return the camera of the first answer, or null when none answered in time
     * @throws IOException when the search cannot be sent or the description cannot be read
     */
    public static ServerDevice search(int timeout) throws IOException {
        String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        InetSocketAddress target = new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + MX + "\r\n"
                + "ST: " + SEARCH_TARGET + "\r\n"
                + "\r\n";
        byte[] bytes = request.getBytes("UTF-8");
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, target));
            long end = System.currentTimeMillis() + timeout;
            byte[] buffer = new byte[2048];
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    LogUtils.d(LOG_TAG, "search: no camera answered at " + address);
                    return null;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                String location = header(reply, "LOCATION");
                if (reply.startsWith("HTTP/1.1 200") && SEARCH_TARGET.equals(header(reply, "ST"))
                        && location != null) {
                    ServerDevice device = ServerDevice.fetch(location);
                    LogUtils.d(LOG_TAG, "search: found " + device.getFriendlyName() + " at " + location);
                    return device;
                }
            }
        } finally {
            socket.close();
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
