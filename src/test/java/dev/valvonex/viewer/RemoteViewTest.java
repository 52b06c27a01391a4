/*
 * Tests RemoteView's frame ordering and its zoom and pan limits by calling setFrame, setZoom and
 * zoomBy directly, and reads the private panX and pending fields through reflection. Dropped
 * frames show up as recycled bitmaps.
 */
package dev.valvonex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest {
  private final RemoteView view = new RemoteView(RuntimeEnvironment.getApplication());

  private Bitmap frame(int seq) {
    // Each frame is a fresh 1000 by 1000 bitmap, so a recycled one can only have been recycled by
    // the view.
    Bitmap b = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
    view.setFrame(b, seq, 0);
    return b;
  }

  @Test
  public void framesOutOfOrderAreDroppedUnlessTheSequenceWrapped() {
    frame(10);
    assertTrue(frame(9).isRecycled());
    // A frame older than the newest one, or with an equal number, is expected to be recycled.
    assertTrue(frame(10).isRecycled());
    Bitmap newer = frame(11);
    assertFalse(newer.isRecycled());
    frame(2000000000);
    // The jump from 2000000000 back to 5 is expected to count as a wrap, so frame 5 is kept and
    // becomes the pending one.
    Bitmap wrapped = frame(5);
    assertFalse(wrapped.isRecycled());
    assertSame(wrapped, ReflectionHelpers.getField(view, "pending"));
  }

  @Test
  public void zoomStaysWithinOneToFourAndPanWithinTheOverflow() {
    // Laying the view out at 1000 by 1000 px makes a fitted 1000 px frame fill it exactly at zoom
    // 1.
    view.layout(0, 0, 1000, 1000);
    frame(1);
    view.setZoom(9f);
    // A zoom of 9 is clamped to the upper bound of 4.
    assertEquals(4f, view.getZoom(), 0f);
    view.setZoom(2f);
    ReflectionHelpers.setField(view, "panX", 900f);
    view.zoomBy(1f);
    // 2x of a fitted 1000 px frame overflows the view by 1000 px: pan stays within 500.
    assertEquals(500f, (float) ReflectionHelpers.getField(view, "panX"), 0f);
    view.setZoom(1.0005f);
    // A zoom within a hair of 1 is expected to snap to exactly 1 and to reset the pan to 0.
    assertEquals(1f, view.getZoom(), 0f);
    assertEquals(0f, (float) ReflectionHelpers.getField(view, "panX"), 0f);
  }
}
