// Stand-in for the Highcharts export server (not the real renderer): takes the export request
// that evo's HighchartsClient POSTs ({"infile": chart options, "scale": n, ...}) and draws the
// series' values with java.awt (columns, lines or a pie) into a PNG, or a JPEG when "type" asks
// for image/jpeg. Listens on 127.0.0.1:7801 (-Dhighcharts.port).
package com.garravan.stubs.highcharts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class HighchartsStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Color[] COLORS = {new Color(0x7cb5ec), new Color(0x434348), new Color(0x90ed7d),
            new Color(0xf7a35c), new Color(0x8085e9), new Color(0xf15c80)};

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("highcharts.port", 7801);
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HighchartsStandIn::handle);
        server.start();
        System.out.println("Highcharts export stand-in on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String contentType = "image/png";
        try {
            if (!exchange.getRequestMethod().equalsIgnoreCase("POST")) {
                throw new IllegalArgumentException("POST a chart");
            }
            JsonNode request = JSON.readTree(exchange.getRequestBody().readAllBytes());
            JsonNode options = request.path("infile");
            if (!options.isObject()) {
                throw new IllegalArgumentException("No infile chart options");
            }
            // Any other type, such as SVG or PDF, which the Highcharts export server can return,
            // comes back as a PNG in this stub.
            boolean jpeg = request.path("type").asText("image/png").contains("jpeg");
            contentType = jpeg ? "image/jpeg" : "image/png";
            out = render(options, Math.max(0.1, request.path("scale").asDouble(1)), jpeg);
        } catch (IOException | RuntimeException e) {
            status = 400;
            contentType = "text/plain";
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("POST -> " + status + " " + contentType + " " + out.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] render(JsonNode options, double scale, boolean jpeg) throws IOException {
        int width = (int) (options.path("chart").path("width").asInt(600) * scale);
        int height = (int) (options.path("chart").path("height").asInt(400) * scale);
        if (width <= 0 || height <= 0 || width > 8000 || height > 8000) {
            throw new IllegalArgumentException("Bad chart size " + width + "x" + height);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.drawString(options.path("title").path("text").asText(""), 10, 20);

        List<double[]> series = new ArrayList<>();
        List<String> types = new ArrayList<>();
        String chartType = options.path("chart").path("type").asText("line");
        double min = 0;
        double max = 0;
        for (JsonNode s : options.path("series")) {
            List<Double> values = new ArrayList<>();
            for (JsonNode p : s.path("data")) {
                // Points are spaced evenly by their index, and any x value in an [x, y] point is
                // dropped, whereas Highcharts places such points at their x.
                JsonNode y = p.isArray() ? p.get(p.size() - 1) : p.isObject() ? p.path("y") : p;
                values.add(y.isNumber() ? y.asDouble() : Double.NaN);
            }
            double[] v = values.stream().mapToDouble(Double::doubleValue).toArray();
            for (double d : v) {
                if (!Double.isNaN(d)) {
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                }
            }
            series.add(v);
            types.add(s.path("type").asText(chartType));
        }
        int left = 40;
        int top = 30;
        int plotW = width - left - 10;
        int plotH = height - top - 30;
        // Once any series is a pie, only the first series is drawn, as a pie, and all other series
        // are left out; Highcharts draws every series of a mixed chart.
        if (types.contains("pie") && !series.isEmpty()) {
            drawPie(g, series.get(0), left, top, Math.min(plotW, plotH));
        } else {
            double range = max - min == 0 ? 1 : max - min;
            g.setColor(Color.GRAY);
            int zeroY = top + (int) (plotH * max / range);
            g.drawLine(left, top, left, top + plotH);
            g.drawLine(left, zeroY, left + plotW, zeroY);
            g.drawString(String.valueOf(max), 2, top + 10);
            g.drawString(String.valueOf(min), 2, top + plotH);
            for (int i = 0; i < series.size(); i++) {
                double[] v = series.get(i);
                g.setColor(COLORS[i % COLORS.length]);
                g.setStroke(new BasicStroke((float) (2 * scale)));
                double step = v.length == 0 ? 0 : (double) plotW / v.length;
                boolean columns = types.get(i).equals("column") || types.get(i).equals("bar");
                int prevX = -1;
                int prevY = -1;
                for (int j = 0; j < v.length; j++) {
                    if (Double.isNaN(v[j])) {
                        prevX = -1;
                        continue;
                    }
                    int y = top + (int) (plotH * (max - v[j]) / range);
                    int x = left + (int) (step * j + step / 2);
                    if (columns) {
                        int w = Math.max(1, (int) (step / (series.size() + 1)));
                        int x0 = left + (int) (step * j) + w * i + w / 2;
                        g.fillRect(x0, Math.min(y, zeroY), w, Math.abs(zeroY - y));
                    } else if (prevX >= 0) {
                        g.drawLine(prevX, prevY, x, y);
                    }
                    prevX = x;
                    prevY = y;
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, jpeg ? "jpeg" : "png", bytes);
        return bytes.toByteArray();
    }

    private static void drawPie(Graphics2D g, double[] values, int x, int y, int size) {
        double total = 0;
        for (double v : values) {
            total += Double.isNaN(v) ? 0 : Math.abs(v);
        }
        double angle = 90;
        for (int i = 0; i < values.length && total > 0; i++) {
            double sweep = 360 * (Double.isNaN(values[i]) ? 0 : Math.abs(values[i])) / total;
            g.setColor(COLORS[i % COLORS.length]);
            g.fillArc(x, y, size, size, (int) Math.round(angle), -(int) Math.round(sweep));
            angle -= sweep;
        }
    }
}
