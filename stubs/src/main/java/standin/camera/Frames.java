/* Stand-in for the action camera (a device): draws its images and packs live-view packets. */
package standin.camera;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Draws the scene the camera "sees" (a test card whose rings grow with the zoom and a dot that
 * moves with time) as a JPEG, and packs a JPEG into one live-view packet: an 8-byte common header
 * (start byte 0xFF, payload type 1, sequence number, timestamp), a 128-byte payload header (start
 * code, JPEG size in 3 bytes, padding size in 1 byte) and then the JPEG and the padding.
 */
final class Frames {
    static final byte[] START_CODE = {0x24, 0x35, 0x68, 0x79};
    static final int PAYLOAD_TYPE_IMAGE = 0x01;
    static final int PAYLOAD_HEADER_SIZE = 128;
    private static final int PADDING_ALIGN = 16;

    private Frames() {
    }

    /** Draws one picture of the scene at the given size and returns it as a JPEG. */
    static byte[] draw(int width, int height, long timeMillis, int zoom, String shootMode,
            String caption) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean movie = "movie".equals(shootMode);
        g.setColor(movie ? new Color(0x3a, 0x18, 0x20) : new Color(0x14, 0x2a, 0x44));
        g.fillRect(0, 0, width, height);
        int unit = Math.min(width, height);
        // Zoom 0..100 magnifies the rings from 1x to 3x, as a lens would.
        float scale = 1f + 2f * Math.max(0, Math.min(100, zoom)) / 100f;
        g.setStroke(new BasicStroke(Math.max(1, unit / 90f) * scale));
        for (int i = 1; i <= 6; i++) {
            int r = Math.round(unit * i / 14f * scale);
            g.setColor(i % 2 == 0 ? new Color(0xf0, 0xc0, 0x30) : new Color(0x60, 0xd0, 0xe0));
            g.drawOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
        }
        double angle = (timeMillis % 4000) / 4000.0 * 2 * Math.PI;
        int dot = Math.max(4, unit / 16);
        g.setColor(movie ? new Color(0xff, 0x50, 0x50) : Color.WHITE);
        g.fillOval((int) (width / 2 + Math.cos(angle) * unit / 3) - dot / 2,
                (int) (height / 2 + Math.sin(angle) * unit / 3) - dot / 2, dot, dot);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, unit / 14)));
        g.setColor(Color.WHITE);
        g.drawString(caption, unit / 20, height - unit / 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Packs one JPEG into a live-view packet. */
    static byte[] packet(int sequence, long timestamp, byte[] jpeg) {
        int padding = (PADDING_ALIGN - jpeg.length % PADDING_ALIGN) % PADDING_ALIGN;
        byte[] packet = new byte[8 + PAYLOAD_HEADER_SIZE + jpeg.length + padding];
        packet[0] = (byte) 0xFF;
        packet[1] = PAYLOAD_TYPE_IMAGE;
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
        }
        System.arraycopy(START_CODE, 0, packet, 8, 4);
        packet[12] = (byte) (jpeg.length >> 16);
        packet[13] = (byte) (jpeg.length >> 8);
        packet[14] = (byte) jpeg.length;
        packet[15] = (byte) padding;
        System.arraycopy(jpeg, 0, packet, 8 + PAYLOAD_HEADER_SIZE, jpeg.length);
        return packet;
    }
}
