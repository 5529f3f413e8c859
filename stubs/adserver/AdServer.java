/*
 * Stand-in per la rete pubblicitaria (non ricostruita): un piccolo server HTTP
 * su questa macchina che disegna ogni pubblicità come banner GIF col suo numero
 * e la serve secondo il protocollo di AdService.
 * Uso: java adserver.AdServer <porta> <numero di pubblicità>
 */
package adserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdServer {

    private final int ads;
    // Numero dell'ultima pubblicità servita
    private int served;
    private final HttpServer server;

    /**
     * Avvia il server su localhost.
     * @param port porta (0 = una libera)
     * @param ads numero di pubblicità da servire
     * @throws IOException se la porta non è disponibile
     */
    public AdServer(int port, int ads) throws IOException {
        this.ads = ads;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ad", this::handle);
        server.start();
    }

    /**
     * Ferma il server.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Un primo caricamento riceve la prima pubblicità, ogni aggiornamento la
     * successiva; finite le pubblicità risponde 204.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int number = "refresh=1".equals(query) ? served + 1 : 1;
        if (number > ads) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            served = number;
            byte[] gif = banner(number);
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            exchange.getResponseHeaders().set("Ad-Link", "http://www.example.com/offer/" + number);
            exchange.sendResponseHeaders(200, gif.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(gif);
            }
        }
        exchange.close();
    }

    /**
     * Disegna il banner di una pubblicità.
     * @param number numero della pubblicità
     * @return il banner come GIF
     */
    static byte[] banner(int number) throws IOException {
        BufferedImage image = new BufferedImage(320, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 320, 80);
        g.setColor(Color.YELLOW);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString("AD " + number, 100, 55);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new AdServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Ad server on port " + args[0] + " with " + args[1] + " ads");
    }
}
