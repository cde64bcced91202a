/* Stand-in for the action camera (a device): its answers to SSDP searches, over UDP unicast. */
package standin.camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Listens on 127.0.0.1 for SSDP M-SEARCH requests and answers each one that looks for the camera's
 * remote API service (or for everything) with the LOCATION of the camera's device description.
 */
final class SsdpResponder implements Runnable {
    private final DatagramSocket mSocket;
    private final Camera mCamera;
    private final String mLocation;
    private final String mUdn;

    SsdpResponder(int port, Camera camera, String location, String udn) throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        mCamera = camera;
        mLocation = location;
        mUdn = udn;
        Thread thread = new Thread(this, "camera-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return mSocket.getLocalPort();
    }

    void close() {
        mSocket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8);
                String st = header(request, "ST");
                if (!request.startsWith("M-SEARCH * HTTP/1.1")
                        || !"\"ssdp:discover\"".equals(header(request, "MAN"))
                        || !(CameraServer.SEARCH_TARGET.equals(st) || "ssdp:all".equals(st))
                        || !mCamera.isAnswering()) {
                    continue;
                }
                // The reply is sent at once, while SSDP asks responders to wait a random delay of
                // up to the MX header's seconds; this stub reads no MX value.
                String reply = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + mLocation + "\r\n"
                        + "SERVER: Java/17 UPnP/1.0 StandInCamera/1.0\r\n"
                        + "ST: " + CameraServer.SEARCH_TARGET + "\r\n"
                        + "USN: " + mUdn + "::" + CameraServer.SEARCH_TARGET + "\r\n"
                        + "\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                mSocket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!mSocket.isClosed()) {
                    System.err.println("camera ssdp: " + e);
                }
            }
        }
    }

    /** The value of a header line of an SSDP message, or null. */
    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
