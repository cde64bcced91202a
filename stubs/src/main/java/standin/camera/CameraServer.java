/* Stand-in for the action camera (a device): its HTTP server (JSON-RPC, live view, pictures) and SSDP answers. */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera on the network, bound to 127.0.0.1: the device description at {@code /dd.xml}, the
 * JSON-RPC remote API at {@code /api/camera}, the live-view stream at {@code /liveview/stream},
 * the pictures it took under {@code /pictures/}, and SSDP answers on a UDP port.
 *
 * <p>Command line: {@code java -cp stubs/target/classes standin.camera.CameraServer <httpPort>
 * <ssdpPort>} (0 picks a free port). In-process: {@link #start(int, int)}, {@link #getCamera()},
 * {@link #stop()}.
 */
public final class CameraServer {
    /** The SSDP search target of the camera's remote API service. */
    public static final String SEARCH_TARGET = "urn:schemas-upnp-org:service:ActionCameraApi:1";

    private static final long FRAME_MILLIS = 100;

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final Camera mCamera;
    private final SsdpResponder mSsdp;
    private final String mUdn = "uuid:" + UUID.randomUUID();

    private CameraServer(int httpPort, int ssdpPort) throws IOException {
        // Listens only on the loopback address, so only programs on this machine can reach it,
        // unlike a camera, which serves on its own network address.
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        String base = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        mCamera = new Camera(base);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-http");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/dd.xml", this::description);
        mHttp.createContext("/api/camera", this::rpc);
        mHttp.createContext("/liveview/stream", this::liveview);
        mHttp.createContext("/pictures/", this::picture);
        mHttp.start();
        try {
            mSsdp = new SsdpResponder(ssdpPort, mCamera, base + "/dd.xml", mUdn);
        } catch (IOException e) {
            mHttp.stop(0);
            throw e;
        }
    }

    /** Starts the camera on the given ports of 127.0.0.1 (0 for free ones). */
    public static CameraServer start(int httpPort, int ssdpPort) throws IOException {
        return new CameraServer(httpPort, ssdpPort);
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getHttpPort() {
        return mHttp.getAddress().getPort();
    }

    public int getSsdpPort() {
        return mSsdp.getPort();
    }

    /** The SSDP address to search at, host:port, as the app's SSDP setting takes it. */
    public String getSsdpAddress() {
        return "127.0.0.1:" + getSsdpPort();
    }

    public String getDescriptionUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/dd.xml";
    }

    /** Switches the camera off: its ports close and every open connection ends. */
    public void stop() {
        mCamera.stop();
        mSsdp.close();
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    private void description(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "    <friendlyName>Stand-in action camera</friendlyName>\n"
                + "    <manufacturer>stand-in</manufacturer>\n"
                + "    <modelName>AC-1</modelName>\n"
                + "    <UDN>" + mUdn + "</UDN>\n"
                + "    <serviceList>\n"
                + "      <service>\n"
                + "        <serviceType>" + SEARCH_TARGET + "</serviceType>\n"
                + "        <serviceId>urn:upnp-org:serviceId:camera</serviceId>\n"
                + "        <actionListURL>http://127.0.0.1:" + getHttpPort() + "/api</actionListURL>\n"
                + "      </service>\n"
                + "    </serviceList>\n"
                + "  </device>\n"
                + "</root>\n";
        answer(exchange, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void rpc(HttpExchange exchange) throws IOException {
        if (!mCamera.awaitAnswering()) {
            exchange.close();
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            Object request = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<?, ?> call = request instanceof Map ? (Map<?, ?>) request : Map.of();
            reply.put("id", call.get("id"));
            Object method = call.get("method");
            Object params = call.get("params");
            @SuppressWarnings("unchecked")
            List<Object> paramList = params instanceof List ? (List<Object>) params : null;
            if (!(method instanceof String) || !"POST".equals(exchange.getRequestMethod())) {
                throw new Camera.RpcError(Camera.ERROR_ILLEGAL_ARGUMENT, "Illegal request");
            }
            reply.put("result", mCamera.call((String) method, paramList));
        } catch (Camera.RpcError e) {
            reply.put("error", List.of((long) e.code, e.getMessage()));
        } catch (IllegalArgumentException e) {
            reply.put("error", List.of((long) Camera.ERROR_ILLEGAL_ARGUMENT, e.getMessage()));
        }
        // A camera that stopped answering while the call waited (a long poll) does not answer.
        if (!mCamera.awaitAnswering()) {
            exchange.close();
            return;
        }
        answer(exchange, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void liveview(HttpExchange exchange) throws IOException {
        if (!mCamera.awaitAnswering()) {
            exchange.close();
            return;
        }
        byte[] frame = mCamera.liveviewFrame();
        if (frame == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int sequence = 0;
            long start = System.currentTimeMillis();
            while (frame != null) {
                out.write(Frames.packet(sequence++ & 0xFFFF, System.currentTimeMillis() - start, frame));
                out.flush();
                Thread.sleep(FRAME_MILLIS);
                // A camera that stops answering keeps the stream open and sends nothing.
                if (!mCamera.awaitAnswering()) {
                    break;
                }
                frame = mCamera.liveviewFrame();
            }
        } catch (IOException | InterruptedException e) {
            // The phone closed the stream or the camera was switched off.
        } finally {
            exchange.close();
        }
    }

    private void picture(HttpExchange exchange) throws IOException {
        if (!mCamera.awaitAnswering()) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        byte[] jpeg = mCamera.file(path.substring(path.lastIndexOf('/') + 1));
        if (jpeg == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        answer(exchange, "image/jpeg", jpeg);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: CameraServer <httpPort> <ssdpPort>   (0 picks a free port)");
            System.exit(2);
        }
        CameraServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in camera: device description " + server.getDescriptionUrl());
        System.out.println("Stand-in camera: SSDP on " + server.getSsdpAddress()
                + " (point the app at it with -Dactioncamera.ssdp.address=" + server.getSsdpAddress() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
