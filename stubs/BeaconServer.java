// Stand-in for the impression beacon server (impression.belvevel.io), which can't be had here.
// Serves HTTPS on port 443 with the key from javax.net.ssl.keyStore; on /beacon.png it prints each
// impression's query on a line of its own and answers 200 with a 1x1 PNG.
// Run: java -Djavax.net.ssl.keyStore=stubs/beacon.p12 -Djavax.net.ssl.keyStorePassword=belvevel stubs/BeaconServer.java

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class BeaconServer {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] body = png.toByteArray();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/beacon.png", exchange -> {
            System.out.println(exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Beacon server listening on port 443");
    }
}
