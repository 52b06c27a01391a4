/*
 * Talks to the desktop server over one WebSocket at the viewer URL's host and port, path /ws, with
 * the URL's query (and so its token) carried over; OkHttp turns http into ws and https into wss.
 * The server sends text lines "hello HOST W H CURSOR" and "config FPS QUALITY SCALE", and binary
 * messages of a 4-byte big-endian sequence number followed by one JPEG frame. The client sends
 * text lines: move, button, wheel, key, text and the raw commands of sendCommand. Every callback
 * runs on OkHttp's reader thread; the send methods only queue, so they never block the caller.
 */
package dev.valvonex.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** One connection to the desktop server; build a new one to reconnect. */
public class MiraiClient {

  public interface Listener {
    void onConnected(String hostname, int outW, int outH, boolean remoteCursor);

    void onFrame(Bitmap bmp, int seq, int bytes);

    void onConfig(int fps, int quality, double scale);

    void onDisconnected(String reason, boolean authFailed);
  }

  // One shared client, so every connection reuses the same dispatcher and thread pools.
  private static final OkHttpClient HTTP = new OkHttpClient();

  private final HttpUrl wsUrl;
  private final Listener listener;
  /** Set by the first of close() and the end of the connection; later ends report nothing. */
  private final AtomicBoolean done = new AtomicBoolean();
  private volatile WebSocket socket;

  public MiraiClient(String url, Listener listener) {
    HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
    if (parsed == null) {
      throw new IllegalArgumentException(
          "Not a viewer URL: it must start with http:// or https:// and name a host.");
    }
    wsUrl = parsed.newBuilder().encodedPath("/ws").build();
    this.listener = listener;
  }

  public void start() {
    Request request = new Request.Builder().url(wsUrl).build();
    // newWebSocket returns at once and connects on OkHttp's own threads.
    socket =
        HTTP.newWebSocket(
            request,
            new WebSocketListener() {
              @Override
              public void onMessage(WebSocket ws, String text) {
                handleText(text);
              }

              @Override
              public void onMessage(WebSocket ws, ByteString bytes) {
                handleFrame(bytes.toByteArray());
              }

              @Override
              public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                end(reason.isEmpty() ? "The server closed the connection." : reason, false);
              }

              @Override
              public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (response != null && (response.code() == 401 || response.code() == 403)) {
                  end("The server refused the token (HTTP " + response.code() + ").", true);
                } else if (response != null) {
                  end("The server answered HTTP " + response.code() + ".", false);
                } else {
                  end("Connection lost: " + t.getMessage(), false);
                }
              }
            });
  }

  public void close() {
    done.set(true);
    WebSocket ws = socket;
    if (ws != null) {
      ws.close(1000, "viewer closed");
    }
  }

  private void end(String reason, boolean authFailed) {
    if (done.compareAndSet(false, true)) {
      listener.onDisconnected(reason, authFailed);
    }
  }

  /** Parses one server line; a line that isn't understood is ignored. */
  void handleText(String line) {
    if (done.get()) return;
    String[] p = line.trim().split(" ");
    try {
      if (p[0].equals("hello") && p.length == 5) {
        listener.onConnected(
            p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[4].equals("1"));
      } else if (p[0].equals("config") && p.length == 4) {
        listener.onConfig(
            Integer.parseInt(p[1]), Integer.parseInt(p[2]), Double.parseDouble(p[3]));
      }
    } catch (NumberFormatException e) {
      // A malformed number is as unknown as an unknown line.
    }
  }

  /** Decodes a sequence-numbered JPEG message; what doesn't decode is dropped. */
  void handleFrame(byte[] msg) {
    if (done.get() || msg.length <= 4) return;
    int seq =
        ((msg[0] & 0xFF) << 24) | ((msg[1] & 0xFF) << 16) | ((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF);
    Bitmap bmp = BitmapFactory.decodeByteArray(msg, 4, msg.length - 4);
    if (bmp != null) {
      listener.onFrame(bmp, seq, msg.length);
    }
  }

  private void send(String line) {
    WebSocket ws = socket;
    if (ws != null) {
      ws.send(line);
    }
  }

  public void sendMove(float nx, float ny) {
    send(String.format(Locale.US, "move %.4f %.4f", nx, ny));
  }

  public void sendButton(int button, boolean down) {
    send("button " + button + (down ? " 1" : " 0"));
  }

  public void sendWheel(int steps) {
    send("wheel " + steps);
  }

  public void sendKey(int keysym, boolean down) {
    send("key " + keysym + (down ? " 1" : " 0"));
  }

  public void sendText(String text) {
    send("text " + text);
  }

  public void sendCommand(String command) {
    send(command);
  }
}
