/*
 * Stand-in for the portal server's content images (part of the server stand-in PortalServer):
 * the picture of a content (genre and id) that the web pages offer to save or share. Each is
 * drawn on request as a small PNG in a colour made from its ids; an unknown id gets a 404.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class ShellEndpoints {

    private ShellEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("api_content_image", req -> {
            int genre = req.params.optInt("content_genre_id", 0);
            int id = req.params.optInt("content_id", 0);
            if (genre <= 0 || id <= 0) {
                return null;
            }
            return new PortalServer.Binary("image/png", png(16, 16, 0xFF000000 | (genre * 0x5A3C1F + id * 0x1F7D29)));
        });
    }

    /** A plain w x h PNG of one ARGB colour. */
    static byte[] png(int w, int h, int argb) throws java.io.IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(argb >> 16 & 0xFF);
                raw.write(argb >> 8 & 0xFF);
                raw.write(argb & 0xFF);
                raw.write(argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] name = type.getBytes("US-ASCII");
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
