/*
 * Stand-in for the ad server, which can't be had here. It answers an ad request (POST /ad) with an
 * ad built from that request, serves the page template, video and icon that the ad names, and
 * records and prints each tracking event (POST /event) that it receives. It listens on loopback.
 * Run from the project's root: java stubs/AdServerStub.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AdServerStub {

    /** The page as a cross-promotion ad page would be: the library fills the placeholders. */
    static final String TEMPLATE = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{margin:0;color:#fff;font-family:sans-serif}#bar{position:fixed;bottom:0;left:0;right:0;
            display:flex;gap:8px;align-items:center;padding:8px;background:rgba(0,0,0,.6)}#close{position:fixed;top:8px;right:8px}</style>
            </head><body data-bundle="<%= bundleID %>" data-unit="<%= adUnitID %>">
            <video id="adVideo" src="<%= videoSrc %>" playsinline></video>
            <button id="close" onclick="AndroidBridge.adDismissed()">Close</button>
            <div id="bar"><img src="<%= iconSrc %>" width="48" height="48">
            <div><b><%= titleText %></b><br><%= subtitleText %></div>
            <button onclick="AndroidBridge.adClicked();AndroidBridge.openUrl(location.href)"><%= callToActionText %></button></div>
            <script>
            window.NativeVideoShim={play:function(){AndroidBridge.videoRequestPlay()},pause:function(){AndroidBridge.videoRequestPause()}};
            var video=document.getElementById('adVideo'),twoSeconds=false;
            window.NativeVideo_onEvent=function(e){if(e.type=='canplay')video.play();if(e.type=='ended')AndroidBridge.adCompleted();};
            window.NativeVideo_onTime=function(pos){if(pos>=2000&&!twoSeconds){twoSeconds=true;AndroidBridge.adTwoSeconds();}};
            </script></body></html>
            """;

    /** The bodies of the ad requests and tracking events received, in order. */
    public final List<String> adRequests = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** How long each ad answer is held back, so that a download can be caught under way. */
    public volatile long answerDelayMs;

    private final HttpServer server;
    private final AtomicInteger adCount = new AtomicInteger();

    public AdServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", this::answerAd);
        server.createContext("/event", this::recordEvent);
        server.createContext("/template.html", exchange -> send(exchange, 200, "text/html", TEMPLATE.getBytes(UTF_8)));
        server.createContext("/video.mp4", exchange -> send(exchange, 200, "video/mp4", Files.readAllBytes(Path.of("stubs/ad.mp4"))));
        server.createContext("/icon.png", exchange -> send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/icon.png"))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Ad server stand-in listening at " + new AdServerStub(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerAd(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        adRequests.add(request);
        String unit = field(request, "adUnitId");
        String type = field(request, "adType");
        String orientation = field(request, "orientation");
        if (unit == null || type == null || orientation == null) {
            send(exchange, 400, "text/plain", "An ad request needs adUnitId, adType and orientation".getBytes(UTF_8));
            return;
        }
        boolean rewarded = "true".equals(field(request, "isRewardedAd"));
        try {
            Thread.sleep(answerDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String bundle = "com.lorvoro.promo." + unit.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        Map<String, String> ad = new LinkedHashMap<>();
        ad.put("adID", unit + "-" + adCount.incrementAndGet());
        ad.put("adUnitID", unit);
        ad.put("adType", type);
        ad.put("orientation", orientation);
        ad.put("appName", "Game for " + unit);
        ad.put("appSubtitle", (rewarded ? "Rewarded " : "") + type + " ad, " + orientation);
        ad.put("CTA", rewarded ? "Play for a reward" : "Play now");
        ad.put("bundle", bundle);
        ad.put("appStore", "market://details?id=" + bundle);
        ad.put("appIcon", base + "/icon.png");
        ad.put("mediaURL", base + "/video.mp4");
        ad.put("templateURL", base + "/template.html");
        String answer = ad.entrySet().stream()
                .map(entry -> quote(entry.getKey()) + ":" + quote(entry.getValue()))
                .collect(Collectors.joining(",", "{", ",\"rewarded\":" + rewarded + "}"));
        send(exchange, 200, "application/json", answer.getBytes(UTF_8));
    }

    private void recordEvent(HttpExchange exchange) throws IOException {
        String event = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        events.add(event);
        System.out.println("Ad server got event " + field(event, "event") + " for ad " + field(event, "adID"));
        send(exchange, 200, "text/plain", new byte[0]);
    }

    /** A string or boolean field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
