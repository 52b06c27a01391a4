/*
 * Drives the real MainActivity under Robolectric against an in-process DesktopServer that holds
 * the token "secret" and listens on a free port. Each test checks a feature in one of two ways: it
 * reads the activity's views through reflection, or it asserts the exact text lines the server
 * recorded in inputs. MiraiClient's callbacks arrive on OkHttp's threads, so every wait goes
 * through step(), which sleeps in real time and advances the main looper by the same amount until
 * a per-test 30-second deadline. expect() consumes what it checked, so each expectation covers
 * only the lines sent since the previous one.
 */
package dev.valvonex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dev.valvonex.stubs.DesktopServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Every job of the viewer, through the real MainActivity and MiraiClient against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Packs pointer index 1 into the action bits, so the event reads as the second finger going
   * down: ACTION_POINTER_DOWN is 5 and the shift is 8, giving 5 | 256 = 261.
   */
  private static final int SECOND_DOWN =
      MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
  /**
   * The same packing for the second finger's lift: 6 | 256 = 262.
   */
  private static final int SECOND_UP =
      MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

  private DesktopServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * An absolute wall-clock time set once in setUp, so every wait in a test shares the same 30
   * seconds.
   */
  private long deadline;

  @Before
  public void setUp() throws Exception {
    server = new DesktopServer("secret");
    // Port 0 takes a free port, and url() then carries that port together with the token.
    server.start(0);
    // setup() runs create, start and resume, so the activity's views exist before any test touches
    // them.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    deadline = System.currentTimeMillis() + 30000;
  }

  @After
  public void tearDown() throws Exception {
    controller.pause().stop().destroy();
    server.stop();
  }

  @Test
  public void connectShowsTheHostAndHidesTheOverlay() throws Exception {
    connected();
    // The size shown is the one from the server's hello line, SCREEN_W by SCREEN_H.
    assertEquals(server.hostname + "  1024x576", text("statusText"));
    assertEquals(View.VISIBLE, view("topBar").getVisibility());
    // A connection is expected to show a toast whose text begins with the drag hint.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Drag to move"));
    // The URL comes back on the next launch.
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(server.url(), ((EditText) ReflectionHelpers.getField(next, "urlInput")).getText().toString());
  }

  @Test
  public void connectRefusesAnEmptyOrUnusableUrl() throws Exception {
    // A URL of only spaces is expected to be refused with its own message.
    connect("  ");
    assertEquals("Paste the viewer URL first.", text("errorText"));
    // An ftp URL is rejected because HttpUrl.parse gives null for it, and errorText is expected to
    // start with the message that MiraiClient's constructor throws in that case.
    connect("ftp://127.0.0.1/");
    assertTrue(text("errorText").startsWith("Not a viewer URL"));
    // After both refusals the button must still be enabled so the user can try again.
    assertTrue(view("connectButton").isEnabled());
  }

  @Test
  public void aRefusedOrLostConnectionBringsTheOverlayBack() throws Exception {
    // Only the token's value in the query changes, so the server's dispatcher answers 401 and
    // MiraiClient reports it through onFailure with authFailed set.
    connect(server.url().replace("secret", "wrong"));
    while (text("errorText").isEmpty()) step();
    assertEquals("The server refused the token (HTTP 401).", text("errorText"));
    connected();
    // Shutting the server down after a good connection ends the socket; the test waits for the
    // overlay to return and only requires that some reason is shown.
    server.stop();
    while (view("connectOverlay").getVisibility() != View.VISIBLE) step();
    assertTrue(!text("errorText").isEmpty());
  }

  @Test
  public void framesAreDrawnAndCounted() throws Exception {
    connected();
    RemoteView remote = (RemoteView) view("remoteView");
    // The stats line must end in a nonzero fps count and a one-decimal Mbps figure, such as "...
    // 12 fps  0.4 Mbps", with two spaces between fields.
    while (!remote.hasFrame() || !text("statusText").matches(".*  [1-9]\\d* fps  \\d+\\.\\d Mbps")) {
      step();
    }
  }

  @Test
  public void touchWorksAsAMouse() throws Exception {
    connected();
    RemoteView remote = (RemoteView) view("remoteView");
    while (!remote.hasFrame()) step();
    float x = remote.getWidth() / 2f;
    float y = remote.getHeight() / 2f;
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    // A quick tap is expected to send a move at the touch point, another move at the lift, then a
    // press and release of button 1.
    expect("move 0.5000 0.5000", "move 0.5000 0.5000", "button 1 1", "button 1 0");
    touch(MotionEvent.ACTION_DOWN, x, y);
    // The finger moves only 10 ms after touching down, and the expected lines contain moves and no
    // button, so this is a plain drag of the pointer.
    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    touch(MotionEvent.ACTION_MOVE, x + 40, y);
    touch(MotionEvent.ACTION_UP, x + 40, y);
    // Moving 40 px takes the pointer from 0.5000 to 0.6250, an eighth of the frame, which means
    // the frame is drawn 320 px wide here.
    expect("move 0.5000 0.5000", "move 0.6250 0.5000");
    touch(MotionEvent.ACTION_DOWN, x, y);
    // A hold of 600 ms without moving is expected to end as a right click (button 3) at the touch
    // point.
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    touch(MotionEvent.ACTION_UP, x, y);
    expect("move 0.5000 0.5000", "move 0.5000 0.5000", "button 3 1", "button 3 0");
    touch(MotionEvent.ACTION_DOWN, x - 20, y);
    touch(SECOND_DOWN, x - 20, y, x + 20, y);
    touch(SECOND_UP, x - 20, y, x + 20, y);
    touch(MotionEvent.ACTION_UP, x - 20, y);
    // The first finger gives 0.4375 (20 px is 20/320 left of centre). The lift then moves the
    // pointer to the midpoint of the two fingers, (x-20 + x+20)/2 = x, or 0.5000, before button 3
    // is pressed and released.
    expect("move 0.4375 0.5000", "move 0.5000 0.5000", "button 3 1", "button 3 0");
    // Two fingers 80 px up at density 1 are two notches of 40 dp.
    touch(MotionEvent.ACTION_DOWN, x - 20, y);
    touch(SECOND_DOWN, x - 20, y, x + 20, y);
    touch(MotionEvent.ACTION_MOVE, x - 20, y - 80, x + 20, y - 80);
    touch(SECOND_UP, x - 20, y - 80, x + 20, y - 80);
    touch(MotionEvent.ACTION_UP, x - 20, y - 80);
    // Scrolling sends no midpoint move and no button, only the move from the first finger and the
    // wheel count.
    expect("move 0.4375 0.5000", "wheel 2");
    // Spreading the fingers from 40 to 80 px zooms 2x; a second two-finger drag then pans.
    touch(MotionEvent.ACTION_DOWN, x - 20, y);
    touch(SECOND_DOWN, x - 20, y, x + 20, y);
    touch(MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
    touch(SECOND_UP, x - 40, y, x + 40, y);
    touch(MotionEvent.ACTION_UP, x - 40, y);
    // The finger distance goes from 40 px to 80 px, a ratio of 2, so the zoom becomes 2.
    assertEquals(2f, remote.getZoom(), 0.01f);
    // The pan reached after zooming is kept, so the next drag can be measured from it.
    float panX = ReflectionHelpers.getField(remote, "panX");
    touch(MotionEvent.ACTION_DOWN, x - 20, y);
    touch(SECOND_DOWN, x - 20, y, x + 20, y);
    // Both fingers shift 30 px right (x-20 to x+10 and x+20 to x+50) while staying 40 px apart, so
    // the zoom holds and only panX grows by 30.
    touch(MotionEvent.ACTION_MOVE, x + 10, y, x + 50, y);
    assertEquals(panX + 30, (float) ReflectionHelpers.getField(remote, "panX"), 0.01f);
  }

  @Test
  public void onScreenKeysLatchOrTap() throws Exception {
    connected();
    button("Shift").performClick();
    // The first Shift click latches the key down and the second releases it. Esc instead sends its
    // down and up at once; 65505 and 65307 are the keysyms sent for Shift and Esc.
    button("Shift").performClick();
    button("Esc").performClick();
    expect("key 65505 1", "key 65505 0", "key 65307 1", "key 65307 0");
  }

  @Test
  public void mouseButtonsActAtTheLastPointer() throws Exception {
    connected();
    button("Click").performClick();
    button("Right-click").performClick();
    button("Drag").performClick();
    button("Drag").performClick();
    // Each button first moves the pointer to the last pointer position, which is the centre
    // because no touch has happened yet. Drag's first click only presses button 1, and its second
    // click releases it with no new move.
    expect("move 0.5000 0.5000", "button 1 1", "button 1 0",
        "move 0.5000 0.5000", "button 3 1", "button 3 0",
        "move 0.5000 0.5000", "button 1 1", "button 1 0");
  }

  @Test
  public void typeDialogSendsItsText() throws Exception {
    connected();
    button("Type...").performClick();
    // The last dialog shown is the Type dialog, and a null label makes find() return the first
    // EditText in it.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    find(dialog.getWindow().getDecorView(), EditText.class, null).setText("hello world");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The typed text goes out as a single text line with its spaces kept.
    expect("text hello world");
  }

  @Test
  public void zoomButtons() throws Exception {
    connected();
    RemoteView remote = (RemoteView) view("remoteView");
    button("Zoom +").performClick();
    button("Zoom +").performClick();
    // Each Zoom + multiplies by 1.25 (1.25 × 1.25 = 1.5625), Zoom − divides by 1.25, and Fit
    // returns exactly to 1.
    assertEquals(1.5625f, remote.getZoom(), 0.001f);
    button("Zoom \u2212").performClick();
    assertEquals(1.25f, remote.getZoom(), 0.001f);
    button("Fit").performClick();
    assertEquals(1f, remote.getZoom(), 0f);
  }

  @Test
  public void modeButtonFollowsTheServersConfig() throws Exception {
    connected();
    Button mode = (Button) view("modeButton");
    mode.performClick();
    // The click asks the server for new settings with a cfg line; the label is then awaited until
    // the server's config answer arrives.
    expect("cfg 15 50 0.50");
    while (!mode.getText().toString().equals("Saver")) step();
    ((MiraiClient) ReflectionHelpers.getField(activity, "client")).sendCommand("cfg 20 60 0.75");
    while (!mode.getText().toString().equals("Custom")) step();
  }

  @Test
  public void hardwareKeysGoOutAsKeysyms() throws Exception {
    connected();
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0);
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
    // Shift+A is expected to wrap a lowercase a (97) in Shift down and up, and F1 gives 65470.
    // BACK is expected to send nothing, because expect() compares the exact list.
    expect("key 65505 1", "key 97 1", "key 97 0", "key 65505 0", "key 65470 1");
  }

  @Test
  public void pauseAndDisconnectReleaseHeldInput() throws Exception {
    connected();
    button("Alt").performClick();
    controller.pause();
    // Pausing the activity releases the latched Alt (65513).
    expect("key 65513 1", "key 65513 0");
    controller.resume();
    button("Shift").performClick();
    button("Drag").performClick();
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.META_CTRL_ON);
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
    // With Ctrl already held as a hardware key, Ctrl+A sends no extra modifier lines.
    expect("key 65505 1", "move 0.5000 0.5000", "button 1 1", "key 65507 1", "key 97 1");
    button("Disconnect").performClick();
    // Disconnect releases everything still held, in this order, before the overlay returns: the
    // latched Shift, the a key, the dragged button and Ctrl.
    expect("key 65505 0", "key 97 0", "button 1 0", "key 65507 0");
    assertEquals(View.VISIBLE, view("connectOverlay").getVisibility());
  }

  // ----- helpers -----

  /** Lets real time pass and runs the main looper in step with it; fails after 30 seconds. */
  private void step() throws InterruptedException {
    // The check runs before sleeping, so a wait whose condition never comes true fails instead of
    // hanging.
    assertTrue("timed out", System.currentTimeMillis() < deadline);
    Thread.sleep(20);
    // The sleep gives OkHttp's threads time to deliver, and idling moves the looper clock 20 ms so
    // that posted and delayed work on the main thread runs.
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
  }

  private View view(String field) {
    return ReflectionHelpers.getField(activity, field);
  }

  private String text(String field) {
    return ((TextView) view(field)).getText().toString();
  }

  private Button button(String label) {
    return find(activity.getWindow().getDecorView(), Button.class, label);
  }

  private static <T extends View> T find(View v, Class<T> type, String label) {
    // The search is depth-first and returns the first view of the given type whose text equals the
    // label, or any such view when the label is null. The cast to TextView holds for the Button
    // and EditText types used here.
    if (type.isInstance(v) && (label == null || ((TextView) v).getText().toString().equals(label))) {
      return type.cast(v);
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), type, label);
      if (found != null) return found;
    }
    // Returns null when nothing matches, so button() with an unknown label fails only at the later
    // performClick.
    return null;
  }

  private void connect(String url) {
    ((EditText) view("urlInput")).setText(url);
    button("Connect").performClick();
  }

  private void connected() throws InterruptedException {
    connect(server.url());
    while (view("connectOverlay").getVisibility() == View.VISIBLE) step();
  }

  /** Waits for exactly these lines to reach the server, then forgets them. */
  private void expect(String... lines) throws InterruptedException {
    while (server.inputs.size() < lines.length) step();
    // The list is copied because OkHttp threads add to it. The wait only needs at least as many
    // lines as expected, so any extra line that has already arrived makes the comparison fail.
    assertEquals(Arrays.asList(lines), new ArrayList<String>(server.inputs));
    // Clearing means the next expect() sees only lines sent after this point.
    server.inputs.clear();
  }

  private void key(int action, int code, int meta) {
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, meta));
  }

  /** One touch event on the remote view, with a pointer for each x, y pair. */
  private void touch(int action, float... xy) {
    // The event gets one pointer per x, y pair. Ids run 0 to n-1 and match the indexes, so the
    // index 1 packed into SECOND_DOWN names pointer id 1.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    // The event goes straight to the remote view with meta and button state 0, precisions of 1,
    // and device, edge flags, source and flags all 0.
    view("remoteView").dispatchTouchEvent(
        MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }
}
