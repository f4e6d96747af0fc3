// Stand-in: the pay server's static files, the pay-plugin APK (plain bytes) and the page images
// (small PNGs it makes), served whole (200) or by a Range request (206 with Content-Range).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class FileServer {

    /** file name -> bytes; the files the server holds. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    static {
        byte[] apk = new byte[150 * 1024];
        new Random(6).nextBytes(apk);
        files.put("payplugin.apk", apk);
        for (String name : new String[] {"lepay_bg.png", "lepay_close.png",
                "lepay_union_finish_icon.png"}) {
            files.put(name, png(new Color(name.hashCode() & 0x7f7f7f)));
        }
    }

    /** A 16x16 PNG of one colour. */
    private static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** /static/NAME, or /static/image?name=NAME as the page's image links have it. */
    static void register(HttpServer http) {
        http.createContext("/static/", ex -> {
            String name = StandInServer.query(ex.getRequestURI().getRawQuery()).get("name");
            if (name == null) {
                String path = ex.getRequestURI().getPath();
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            byte[] file = files.get(name);
            if (file == null) {
                StandInServer.send(ex, 404, "text/plain", "");
                return;
            }
            ex.getResponseHeaders().set("Content-Type",
                    name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            StandInServer.sendRange(ex, file);
        });
    }
}
