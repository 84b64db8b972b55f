/*
 * Stand-in for the servers behind the app's price files and card images (the *.example hosts in
 * the code), which can't be had. One small HTTP server on this machine's loopback address:
 *   /prices/<src>-<ver>.db.gz  a gzipped SQLite file with the tables PriceManager reads, price and
 *                              currency, made from the readable table prices.txt beside this file;
 *   /img/<edition>/<card>.jpg  a plain 312x445 placeholder image of the card: one solid colour, the
 *                              card's colour in res/raw/model, which the recogniser stand-in matches.
 * Tests start it with start(port) (0 takes a free port) and end it with stop(); the README says how
 * to start it from the command line. Paths are relative to the project folder.
 */
package priceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.sqlite.SQLiteDataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class PriceServer {

    private static final String TABLE = "stubs/priceserver/prices.txt";
    private static final String MODEL = "src/main/res/raw/model";
    private static final Pattern PRICE_FILE = Pattern.compile("/prices/(\\w+-\\w+)\\.db\\.gz");
    private static final Pattern IMAGE = Pattern.compile("/img/\\d{4}/(\\d{6})\\.jpg");

    private static HttpServer server;

    /** Starts the server on the loopback address and returns its port. */
    public static synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/prices/", PriceServer::sendPrices);
        server.createContext("/img/", PriceServer::sendImage);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Price server http://127.0.0.1:" + port + "/prices/, card image server http://127.0.0.1:"
                + port + "/img/%04d/%06d.jpg");
    }

    /** The lines of a text table, split into words, without comments and blank lines. */
    private static List<String[]> read(String path) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split("\\s+"));
        }
        return rows;
    }

    private static void sendPrices(HttpExchange exchange) throws IOException {
        Matcher matcher = PRICE_FILE.matcher(exchange.getRequestURI().getPath());
        List<String[]> table = read(TABLE);
        Double factor = null;
        for (String[] row : table) {
            if (row[0].equals("file") && matcher.matches() && row[1].equals(matcher.group(1))) {
                factor = Double.parseDouble(row[2]);
            }
        }
        if (factor == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        File file = File.createTempFile("prices", ".db");
        try {
            writeDatabase(file, table, factor);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                Files.copy(file.toPath(), gzip);
            }
            send(exchange, 200, "application/gzip", bytes.toByteArray());
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    /** The price table with every price times factor, and the currency table. */
    private static void writeDatabase(File file, List<String[]> table, double factor) throws SQLException {
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
        try (Connection db = source.getConnection()) {
            db.setAutoCommit(false);
            db.createStatement().execute("CREATE TABLE price (card INTEGER PRIMARY KEY, price REAL, price_foil REAL,"
                    + " price_1d REAL, price_foil_1d REAL, price_7d REAL, price_foil_7d REAL, price_30d REAL,"
                    + " price_foil_30d REAL, price_90d REAL, price_foil_90d REAL, price_365d REAL, price_foil_365d REAL)");
            db.createStatement().execute("CREATE TABLE currency (src TEXT, dst TEXT, rate REAL)");
            PreparedStatement price = db.prepareStatement("INSERT INTO price VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            PreparedStatement rate = db.prepareStatement("INSERT INTO currency VALUES (?, ?, ?)");
            for (String[] row : table) {
                if (row[0].equals("card")) {
                    price.setInt(1, Integer.parseInt(row[1]));
                    for (int i = 2; i < 14; i++) {
                        price.setDouble(i, Math.round(Double.parseDouble(row[i]) * factor * 100) / 100.0);
                    }
                    price.executeUpdate();
                } else if (row[0].equals("rate")) {
                    rate.setString(1, row[1]);
                    rate.setString(2, row[2]);
                    rate.setDouble(3, Double.parseDouble(row[3]));
                    rate.executeUpdate();
                }
            }
            db.commit();
        }
    }

    private static void sendImage(HttpExchange exchange) throws IOException {
        Matcher matcher = IMAGE.matcher(exchange.getRequestURI().getPath());
        int[] colour = null;
        for (String[] row : read(MODEL)) {
            if (matcher.matches() && row[0].equals(String.valueOf(Integer.parseInt(matcher.group(1))))) {
                colour = new int[]{Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3])};
            }
        }
        if (colour == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(312, 445, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[312 * 445];
        Arrays.fill(pixels, colour[0] << 16 | colour[1] << 8 | colour[2]);
        image.setRGB(0, 0, 312, 445, pixels, 0, 312);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        send(exchange, 200, "image/jpeg", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
