/*
 * STAND-IN for the Linux desktop server that the viewer connects to; that server can't be had
 * here. It speaks the viewer's protocol (see README.md) on 127.0.0.1 and serves a small virtual
 * desktop that it draws itself from the input it is sent: pointer, held buttons, wheel count, last
 * keys and typed text. It refuses a wrong token with HTTP 401, greets with
 * "hello HOST W H 1", streams sequence-numbered JPEG frames at the configured fps, quality and
 * scale, applies "cfg FPS QUALITY SCALE" and answers "config FPS QUALITY SCALE", and prints one
 * line for every message it applies. Tests start it in-process and read inputs.
 *
 * Start: DesktopServer [port] [token], or -Dport=... -Dtoken=...; it prints the viewer URL.
 */
package dev.valvonex.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class DesktopServer {

    static final int SCREEN_W = 1024;
    static final int SCREEN_H = 576;

    public final String token;
    public final String hostname;
    /** Every message applied, in order, as it arrived. */
    public final List<String> inputs = Collections.synchronizedList(new ArrayList<String>());

    private final MockWebServer server = new MockWebServer();

    // The desktop's state; frames are drawn from it.
    private float pointerX = 0.5f;
    private float pointerY = 0.5f;
    private final Set<Integer> buttons = new TreeSet<>();
    private final Set<String> keysHeld = new TreeSet<>();
    private final List<String> lastKeys = new ArrayList<>();
    private int wheel;
    private final StringBuilder typed = new StringBuilder();
    private int fps = 30;
    private int quality = 75;
    private double scale = 1.0;

    public DesktopServer(String token) {
        this.token = token;
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            name = "localhost";
        }
        hostname = name;
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (!DesktopServer.this.token.equals(request.getRequestUrl().queryParameter("token"))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/?token=" + token;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** One viewer's connection: it gets the greeting, then frames until it goes away. */
    private class Session extends WebSocketListener {
        private volatile boolean open = true;

        @Override public void onOpen(final WebSocket ws, Response response) {
            ws.send("hello " + hostname + " " + SCREEN_W + " " + SCREEN_H + " 1");
            ws.send(configLine());
            Thread streamer = new Thread(new Runnable() {
                @Override public void run() {
                    int seq = 1;
                    try {
                        while (open) {
                            byte[] jpeg = render();
                            ByteBuffer msg = ByteBuffer.allocate(4 + jpeg.length);
                            msg.putInt(seq++).put(jpeg).flip();
                            if (!ws.send(ByteString.of(msg))) return;
                            Thread.sleep(1000 / currentFps());
                        }
                    } catch (InterruptedException | IOException e) {
                        System.out.println("frame stream stopped: " + e);
                    }
                }
            }, "frames");
            streamer.setDaemon(true);
            streamer.start();
        }

        @Override public void onMessage(WebSocket ws, String text) {
            if (apply(text)) {
                inputs.add(text);
                System.out.println("applied: " + text);
                if (text.startsWith("cfg ")) ws.send(configLine());
            } else {
                System.out.println("ignored: " + text);
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            open = false;
            ws.close(1000, null);
        }

        @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
            open = false;
        }
    }

    private synchronized int currentFps() {
        return fps;
    }

    private synchronized String configLine() {
        return String.format(Locale.US, "config %d %d %.2f", fps, quality, scale);
    }

    /** Applies one viewer message to the desktop; false when it isn't understood. */
    synchronized boolean apply(String line) {
        String[] p = line.split(" ", 2);
        String[] a = p.length > 1 ? p[1].split(" ") : new String[0];
        try {
            switch (p[0]) {
                case "move":
                    pointerX = Float.parseFloat(a[0]);
                    pointerY = Float.parseFloat(a[1]);
                    return true;
                case "button":
                    if (a[1].equals("1")) buttons.add(Integer.parseInt(a[0]));
                    else buttons.remove(Integer.parseInt(a[0]));
                    return true;
                case "wheel":
                    wheel += Integer.parseInt(a[0]);
                    return true;
                case "key":
                    String name = "0x" + Integer.toHexString(Integer.parseInt(a[0]));
                    if (a[1].equals("1")) keysHeld.add(name);
                    else keysHeld.remove(name);
                    lastKeys.add((a[1].equals("1") ? "+" : "-") + name);
                    if (lastKeys.size() > 8) lastKeys.remove(0);
                    return true;
                case "text":
                    typed.append(p.length > 1 ? p[1] : "");
                    return true;
                case "cfg":
                    int newFps = Integer.parseInt(a[0]);
                    int newQuality = Integer.parseInt(a[1]);
                    double newScale = Double.parseDouble(a[2]);
                    if (newFps < 1 || newQuality < 1 || newQuality > 100 || newScale <= 0) {
                        return false;
                    }
                    fps = newFps;
                    quality = newQuality;
                    scale = newScale;
                    return true;
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Draws the desktop at the configured scale and encodes it at the configured quality. */
    synchronized byte[] render() throws IOException {
        int w = (int) Math.round(SCREEN_W * scale);
        int h = (int) Math.round(SCREEN_H * scale);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.scale(w / (double) SCREEN_W, h / (double) SCREEN_H);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x2B5D73));
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(new Color(0x1B1F27));
        g.fillRect(0, SCREEN_H - 36, SCREEN_W, 36);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(80, 60, 620, 300);
        g.setColor(new Color(0x3D6FD1));
        g.fillRect(80, 60, 620, 32);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.setColor(Color.WHITE);
        g.drawString("Stand-in desktop on " + hostname, 92, 83);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
        g.setColor(new Color(0x111111));
        String[] lines = {
            String.format(Locale.US, "pointer  %.3f %.3f", pointerX, pointerY),
            "buttons  " + buttons,
            "wheel    " + wheel,
            "keys     " + keysHeld,
            "last     " + String.join(" ", lastKeys),
            "typed    " + typed,
            String.format(Locale.US, "config   %d fps  quality %d  scale %.2f", fps, quality, scale),
        };
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 96, 124 + i * 32);
        }
        // The pointer turns orange while any button is held.
        int px = Math.round(pointerX * SCREEN_W);
        int py = Math.round(pointerY * SCREEN_H);
        g.setColor(buttons.isEmpty() ? Color.WHITE : new Color(0xFF8C1A));
        g.fillPolygon(new int[] {px, px, px + 11}, new int[] {py, py + 18, py + 13}, 3);
        g.setColor(Color.BLACK);
        g.drawPolygon(new int[] {px, px, px + 11}, new int[] {py, py + 18, py + 13}, 3);
        g.dispose();

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "7443"));
        String token = args.length > 1 ? args[1]
                : System.getProperty("token", UUID.randomUUID().toString().replace("-", ""));
        DesktopServer desktop = new DesktopServer(token);
        desktop.start(port);
        System.out.println("Viewer URL: " + desktop.url());
        Thread.currentThread().join();
    }
}
