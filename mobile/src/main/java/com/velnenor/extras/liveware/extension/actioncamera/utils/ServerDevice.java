package com.velnenor.extras.liveware.extension.actioncamera.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A camera found on the network: its name and the action list URL of each remote API service
 * that its device description lists, read from its device description.
 */
public final class ServerDevice {

    private static final int TIMEOUT = 5000; // milliseconds

    private final String mFriendlyName;

    /** Service name (the last part of the service id, e.g. "camera") to its action list URL. */
    private final Map<String, String> mActionListUrls;

    private ServerDevice(String friendlyName, Map<String, String> actionListUrls) {
        mFriendlyName = friendlyName;
        mActionListUrls = actionListUrls;
    }

    /**
     * Reads the device description at the given URL.
     *
     * @param ddUrl the LOCATION of the device description
     * @return the device it describes
     * @throws IOException when the description cannot be read or is not a device description
     */
    public static ServerDevice fetch(String ddUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ddUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        InputStream in = null;
        try {
            in = connection.getInputStream();
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element device = (Element) document.getElementsByTagName("device").item(0);
            if (device == null) {
                throw new IOException("No device in " + ddUrl);
            }
            Map<String, String> actionListUrls = new HashMap<String, String>();
            NodeList services = device.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                String serviceId = text(service, "serviceId");
                String url = text(service, "actionListURL");
                if (serviceId != null && url != null) {
                    actionListUrls.put(serviceId.substring(serviceId.lastIndexOf(':') + 1), url);
                }
            }
            return new ServerDevice(text(device, "friendlyName"), actionListUrls);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            throw new IOException("Bad device description: " + e.getMessage());
        } finally {
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * Returns the action list URL of a remote API service, or null when the camera has no such
     * service.
     *
     * @param serviceName the service name, e.g. "camera"
     */
    public String getActionListUrl(String serviceName) {
        return mActionListUrls.get(serviceName);
    }
}
