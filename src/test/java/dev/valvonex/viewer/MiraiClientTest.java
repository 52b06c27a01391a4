/*
 * Tests MiraiClient without a network. The constructor's URL checks are tested directly, and the
 * parsers are tested by calling handleText and handleFrame by hand. Each listener callback becomes
 * one line in heard. start() is never called, so socket stays null, and close() only sets done.
 */
package dev.valvonex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiraiClientTest {
  private final List<String> heard = new ArrayList<>();
  private final MiraiClient.Listener listener =
      new MiraiClient.Listener() {
        @Override
        public void onConnected(String hostname, int outW, int outH, boolean remoteCursor) {
          heard.add("connected " + hostname + " " + outW + " " + outH + " " + remoteCursor);
        }

        @Override
        public void onFrame(Bitmap bmp, int seq, int bytes) {
          heard.add("frame " + seq + " " + bytes + " " + bmp.getWidth() + "x" + bmp.getHeight());
        }

        @Override
        public void onConfig(int fps, int quality, double scale) {
          heard.add("config " + fps + " " + quality + " " + scale);
        }

        @Override
        public void onDisconnected(String reason, boolean authFailed) {
          heard.add("disconnected " + reason);
        }
      };

  @Test
  public void onlyHttpOrHttpsUrlsWithAHostAreTaken() {
    // Each of these must throw: an ftp scheme, http with no host, a URL with no scheme, and an
    // empty string.
    for (String bad : new String[] {"ftp://box/?token=t", "http://", "box:7443", ""}) {
      try {
        new MiraiClient(bad, listener);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
    MiraiClient ok = new MiraiClient(" https://box:7443/?token=t ", listener);
    // Surrounding spaces are trimmed, the path is replaced by /ws, and the query with its token is
    // kept.
    assertEquals("https://box:7443/ws?token=t", ReflectionHelpers.getField(ok, "wsUrl").toString());
  }

  @Test
  public void serverMessagesAreParsedAndMalformedOnesIgnored() throws Exception {
    MiraiClient client = new MiraiClient("http://box/?token=t", listener);
    client.handleText("hello box 800 600 0");
    // Only lines with the right word count and numbers that parse get reported; a short hello, a
    // word for fps and an unknown line all give nothing.
    client.handleText("hello box 800");
    // The scale is parsed as a double, so "0.50" is reported as 0.5.
    client.handleText("config 15 50 0.50");
    client.handleText("config fast 50 0.50");
    client.handleText("bye");
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // This prefix makes the sequence number (1 << 8) | 2 = 258.
    jpeg.write(new byte[] {0, 0, 1, 2});
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    // The bytes count reported is the whole message, prefix included, so it equals jpeg.size().
    client.handleFrame(jpeg.toByteArray());
    // A message of only the 4-byte prefix is dropped by the length check before any decode.
    client.handleFrame(new byte[] {0, 0, 0, 3});
    client.close();
    // After close() sets done, a valid hello is ignored, so heard holds only the three earlier
    // lines.
    client.handleText("hello box 800 600 1");
    assertEquals(
        List.of("connected box 800 600 false", "config 15 50 0.5", "frame 258 " + jpeg.size() + " 8x6"),
        heard);
  }
}
