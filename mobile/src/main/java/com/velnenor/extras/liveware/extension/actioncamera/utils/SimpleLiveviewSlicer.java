package com.velnenor.extras.liveware.extension.actioncamera.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the camera's live-view stream and cuts it into JPEG frames. Each packet of the stream is
 * an 8-byte common header (start byte 0xFF, payload type, 2-byte sequence number, 4-byte
 * timestamp), a 128-byte payload header (start code 0x24 0x35 0x68 0x79, 3-byte data size,
 * 1-byte padding size, reserved bytes), the data and then the padding. Packets of the image
 * payload type carry one JPEG; others are skipped.
 */
public class SimpleLiveviewSlicer {

    private static final String LOG_TAG = SimpleLiveviewSlicer.class.getSimpleName();

    /** Time in milliseconds to wait for the camera's stream. */
    private static final int TIMEOUT = 5000;

    private static final int COMMON_HEADER_SIZE = 8;

    private static final int PAYLOAD_HEADER_SIZE = 128;

    private static final int START_BYTE = 0xFF;

    private static final int PAYLOAD_TYPE_IMAGE = 0x01;

    private static final byte[] START_CODE = {0x24, 0x35, 0x68, 0x79};

    /**
     * One frame of the live view.
     */
    public static final class Payload {
        /** The JPEG of the frame. */
        public final byte[] jpegData;

        private Payload(byte[] jpeg) {
            this.jpegData = jpeg;
        }
    }

    private HttpURLConnection mHttpConn;

    private InputStream mInputStream;

    /**
     * Opens the live-view stream.
     *
     * @param liveviewUrl the URL that startLiveview returned
     * @throws IOException when the camera does not serve the stream
     */
    public void open(String liveviewUrl) throws IOException {
        mHttpConn = (HttpURLConnection) new URL(liveviewUrl).openConnection();
        mHttpConn.setConnectTimeout(TIMEOUT);
        mHttpConn.setReadTimeout(TIMEOUT);
        mHttpConn.setRequestMethod("GET");
        if (mHttpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = mHttpConn.getResponseCode();
            close();
            throw new IOException("Liveview: HTTP " + code);
        }
        mInputStream = mHttpConn.getInputStream();
    }

    /**
     * Closes the stream.
     */
    public void close() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            LogUtils.w(LOG_TAG, "close: " + e.getMessage());
        } finally {
            mInputStream = null;
            if (mHttpConn != null) {
                mHttpConn.disconnect();
                mHttpConn = null;
            }
        }
    }

    /**
     * Reads the next frame. A stream that ends, breaks, stalls or holds a malformed packet is
     * closed, and this and every later call return null.
     *
     * @return the next frame, or null when no frame could be read
     */
    public Payload nextPayload() {
        if (mInputStream == null) {
            return null;
        }
        try {
            while (true) {
                byte[] commonHeader = readBytes(COMMON_HEADER_SIZE);
                if ((commonHeader[0] & 0xFF) != START_BYTE) {
                    throw new IOException("Unexpected start byte: " + (commonHeader[0] & 0xFF));
                }
                byte[] payloadHeader = readBytes(PAYLOAD_HEADER_SIZE);
                for (int i = 0; i < START_CODE.length; i++) {
                    if (payloadHeader[i] != START_CODE[i]) {
                        throw new IOException("Unexpected payload start code.");
                    }
                }
                int dataSize = ((payloadHeader[4] & 0xFF) << 16) | ((payloadHeader[5] & 0xFF) << 8)
                        | (payloadHeader[6] & 0xFF);
                int paddingSize = payloadHeader[7] & 0xFF;
                byte[] data = readBytes(dataSize);
                // The padding that follows the frame is read past.
                readBytes(paddingSize);
                if ((commonHeader[1] & 0xFF) == PAYLOAD_TYPE_IMAGE) {
                    return new Payload(data);
                }
            }
        } catch (IOException e) {
            LogUtils.w(LOG_TAG, "nextPayload: " + e.getMessage());
            close();
            return null;
        }
    }

    private byte[] readBytes(int size) throws IOException {
        byte[] bytes = new byte[size];
        int offset = 0;
        while (offset < size) {
            int n = mInputStream.read(bytes, offset, size - offset);
            if (n < 0) {
                throw new EOFException("Liveview stream ended.");
            }
            offset += n;
        }
        return bytes;
    }
}
