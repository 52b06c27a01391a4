/*
 * Runs a one-screen remote desktop viewer. A connect overlay takes a viewer URL and builds a
 * MiraiClient; when that client calls onConnected, the overlay is swapped for a full-screen
 * RemoteView with translucent top and bottom bars. Touch gestures, the on-screen key buttons, the
 * type dialog and hardware key events all become sendMove, sendButton, sendWheel, sendKey or
 * sendText calls on the current client. Connect, disconnect and destroy each bump a generation
 * counter, and every client callback compares the generation it captured, so events from a
 * replaced client are dropped. Held keys, sticky modifiers and drag are tracked locally so
 * releaseInputState can send the matching releases on disconnect, pause and destroy.
 */
package dev.valvonex.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main screen. The connect overlay sits on top of the full-bleed remote view;
 * once connected the overlay hides and the remote screen shows with
 * translucent bars.
 */
public class MainActivity extends Activity {

  // ----- palette -----
  private static final int C_BG = 0xFF070B16;
  private static final int C_PANEL = 0xFF0D1428;
  private static final int C_BTN = 0xFF1E293B;
  private static final int C_BTN_BORDER = 0xFF334155;
  private static final int C_TEXT = 0xFFE6EDF7;
  private static final int C_MUTED = 0xFF94A3B8;
  private static final int C_ACCENT = 0xFF7C9CFF;
  /**
   * C_ACTIVE with a C_ACCENT border marks a latched sticky key or an active drag; C_BTN with
   * C_BTN_BORDER is the released look that clearInputStateLocal restores.
   */
  private static final int C_ACTIVE = 0xFF2E4780;
  private static final int C_BAD = 0xFFF87171;

  /**
   * The mode arrays are index-aligned: entry i of MODE_NAMES uses MODE_FPS[i], MODE_QUALITY[i] and
   * MODE_SCALE[i], so Saver means 15 fps, quality 50 and scale 0.5. A new mode must be added to
   * all four arrays.
   */
  private static final String[] MODE_NAMES = {"Balanced", "Saver", "Sharp"};
  // fps, quality, scale
  private static final int[] MODE_FPS = {30, 15, 30};
  private static final int[] MODE_QUALITY = {75, 50, 88};
  private static final double[] MODE_SCALE = {1.0, 0.5, 1.0};

  // ----- views -----
  private FrameLayout root;
  private RemoteView remoteView;
  private LinearLayout topBar;
  private LinearLayout bottomBar;
  private TextView statusText;
  private Button modeButton;
  private Button disconnectButton;
  private FrameLayout connectOverlay;
  private EditText urlInput;
  private TextView connectStatus;
  private TextView errorText;
  private Button connectButton;
  private Button dragButton;
  private SharedPreferences prefs;
  private float density;

  // ----- state -----
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MiraiClient client;
  /** Incremented on every connect and disconnect; callbacks of a stale client are ignored. */
  private volatile int generation = 0;
  /**
   * Becomes true only in onConnected for the current generation, and false on disconnect;
   * cycleMode, dispatchKeyEvent and the stats line check it before acting.
   */
  private boolean isConnected = false;
  /**
   * Per activity instance, so the gesture toast shows on the first successful connect only, not on
   * reconnects.
   */
  private boolean touchHintShown = false;

  /**
   * Tracks the last preset that was applied or matched; a server config that matches no preset
   * leaves it unchanged.
   */
  private int modeIndex = 0;
  private String hostLabel = "Remote";

  /**
   * stickyButtons and stickyKeysyms are parallel lists in which index i of one pairs with index i
   * of the other, so the sticky handler adds to and removes from both at the same index.
   * allStickyButtons keeps every sticky button so their look can be reset.
   */
  private final List<Button> stickyButtons = new ArrayList<>();
  private final List<Integer> stickyKeysyms = new ArrayList<>();
  private final List<Button> allStickyButtons = new ArrayList<>();
  /**
   * Keysyms of non-modifier hardware keys currently pressed on the remote side. As a set, a held
   * key is recorded once and released once.
   */
  private final Set<Integer> hwKeysDown = new HashSet<>();
  private boolean dragOn = false;
  /**
   * Bitmask of HW_SHIFT, HW_CTRL, HW_ALT and HW_META for the modifiers this activity has pressed
   * on the remote side from the hardware keyboard.
   */
  private int hwModifiers = 0;

  /**
   * onFrame adds to these and statsRunnable reads and zeroes them. Atomics keep counts from being
   * lost if those run on different threads.
   */
  private final AtomicInteger framesSec = new AtomicInteger();
  private final AtomicInteger bytesSec = new AtomicInteger();

  private final Runnable statsRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (isConnected) {
            // getAndSet(0) reads and resets in one step. Example: 30 frames and 3,750,000 bytes in
            // the last second give 3,750,000 × 8 / 1,000,000 = 30.0, shown as "host  30 fps  30.0
            // Mbps".
            int f = framesSec.getAndSet(0);
            double mbps = (bytesSec.getAndSet(0) * 8.0) / 1_000_000.0;
            statusText.setText(String.format(Locale.US, "%s  %d fps  %.1f Mbps", hostLabel, f, mbps));
          }
          // Reposts itself every second from onCreate until onDestroy removes all handler
          // callbacks; while disconnected it leaves the counters untouched.
          handler.postDelayed(this, 1000);
        }
      };

  // ----- ui building helpers -----

  private int dp(float v) {
    // Rounds to the nearest pixel. With density 2.75, dp(9) = 24.75 + 0.5 = 25.25, which truncates
    // to 25.
    return (int) (v * density + 0.5f);
  }

  private GradientDrawable rounded(int fill, int stroke, float radiusDp) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(radiusDp * density);
    // A stroke colour of 0 means no border; any other colour draws a 1dp outline.
    if (stroke != 0) {
      g.setStroke(dp(1), stroke);
    }
    return g;
  }

  // ----- lifecycle -----

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    density = getResources().getDisplayMetrics().density;
    prefs = getSharedPreferences("valvonex", MODE_PRIVATE);

    getWindow().setStatusBarColor(C_BG);
    getWindow().setNavigationBarColor(C_BG);

    root = new FrameLayout(this);
    root.setBackgroundColor(C_BG);

    remoteView = new RemoteView(this);
    remoteView.setInputListener(
        new RemoteView.InputListener() {
          @Override
          public void onTouchMove(float x, float y) {
            // The client is read once into a local, so the null check and the send use the same
            // reference even if the field changes in between.
            MiraiClient c = client;
            if (c != null) c.sendMove(x, y);
          }

          @Override
          public void onTouchButton(int button, boolean down) {
            MiraiClient c = client;
            if (c != null) c.sendButton(button, down);
          }

          @Override
          public void onTouchTap(float x, float y, int button) {
            MiraiClient c = client;
            if (c == null) return;
            // A tap is a move to the point followed by an immediate press and release of the given
            // button.
            c.sendMove(x, y);
            c.sendButton(button, true);
            c.sendButton(button, false);
          }

          @Override
          public void onTouchWheel(int steps) {
            MiraiClient c = client;
            if (c != null) c.sendWheel(steps);
          }
        });
    root.addView(remoteView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    buildTopBar();
    buildBottomBar();
    buildConnectOverlay();

    FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    topLp.gravity = Gravity.TOP;
    root.addView(topBar, topLp);

    FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    botLp.gravity = Gravity.BOTTOM;
    root.addView(bottomBar, botLp);

    // The overlay is added last, so it draws above the remote view and both bars and covers them
    // while it is visible.
    root.addView(connectOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    setContentView(root);

    // Initial visibility: connect overlay shown, remote UI hidden.
    topBar.setVisibility(View.GONE);
    bottomBar.setVisibility(View.GONE);
    connectOverlay.setVisibility(View.VISIBLE);

    // Starts the once-per-second stats loop that statsRunnable keeps alive.
    handler.postDelayed(statsRunnable, 1000);
  }

  private void buildTopBar() {
    topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setBackgroundColor(Color.argb(230, 8, 13, 27));
    topBar.setPadding(dp(8), dp(4), dp(8), dp(4));

    statusText = new TextView(this);
    statusText.setText("Not connected");
    statusText.setTextColor(C_TEXT);
    statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    statusText.setSingleLine(true);
    statusText.setEllipsize(TextUtils.TruncateAt.END);
    // Width 0 with weight 1 gives the status text all remaining width and pushes the mode and
    // disconnect buttons to the right; long text is ellipsized at the end.
    topBar.addView(statusText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

    modeButton = new Button(this);
    styleSmallButton(modeButton);
    modeButton.setText(MODE_NAMES[modeIndex]);
    modeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            cycleMode();
          }
        });
    topBar.addView(modeButton);

    disconnectButton = new Button(this);
    styleSmallButton(disconnectButton);
    disconnectButton.setText("Disconnect");
    disconnectButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            disconnectNow();
          }
        });
    topBar.addView(disconnectButton);
  }

  private void styleSmallButton(Button b) {
    b.setAllCaps(false);
    b.setTextColor(C_TEXT);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    // Both minimum widths are cleared, so the button width follows its text and padding rather
    // than a theme minimum.
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setPadding(dp(10), dp(4), dp(10), dp(4));
    b.setBackground(rounded(C_BTN, C_BTN_BORDER, 8));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    lp.setMargins(dp(4), 0, 0, 0);
    b.setLayoutParams(lp);
  }

  private Button makeKeyButton(String text) {
    Button b = new Button(this);
    b.setAllCaps(false);
    b.setText(text);
    b.setTextColor(C_TEXT);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setPadding(dp(11), dp(6), dp(11), dp(6));
    b.setBackground(rounded(C_BTN, C_BTN_BORDER, 8));
    // Not focusable, so tapping a key button cannot move focus off the remote view.
    b.setFocusable(false);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    lp.setMargins(dp(2), dp(2), dp(2), dp(2));
    b.setLayoutParams(lp);
    return b;
  }

  private void addRow(HorizontalScrollView scroll, LinearLayout row) {
    // Each row sits in a horizontal scroll view at its content width, so a row wider than the
    // screen scrolls sideways instead of being squeezed.
    scroll.addView(row, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    scroll.setHorizontalScrollBarEnabled(false);
    bottomBar.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }

  private void buildBottomBar() {
    bottomBar = new LinearLayout(this);
    bottomBar.setOrientation(LinearLayout.VERTICAL);
    bottomBar.setBackgroundColor(Color.argb(235, 8, 13, 27));
    bottomBar.setPadding(dp(4), dp(4), dp(4), dp(4 + 2));

    // Row 1: modifiers + control keys.
    LinearLayout row1 = new LinearLayout(this);
    row1.setOrientation(LinearLayout.HORIZONTAL);
    // Sticky keys latch: the first tap sends a press and the second a release. Tap keys send a
    // press and a release at once.
    addStickyKey(row1, "Shift", KS_SHIFT_L);
    addStickyKey(row1, "Ctrl", KS_CONTROL_L);
    addStickyKey(row1, "Alt", KS_ALT_L);
    addStickyKey(row1, "Meta", KS_META_L);
    addTapKey(row1, "Esc", 0xFF1B);
    addTapKey(row1, "Tab", 0xFF09);
    addTapKey(row1, "Enter", 0xFF0D);
    addTapKey(row1, "Bksp", 0xFF08);
    addTapKey(row1, "Del", 0xFFFF);
    addTapKey(row1, "<", 0xFF51);
    addTapKey(row1, "^", 0xFF52);
    addTapKey(row1, ">", 0xFF53);
    addTapKey(row1, "v", 0xFF54);
    addRow(new HorizontalScrollView(this), row1);

    // Row 2: mouse helpers.
    LinearLayout row2 = new LinearLayout(this);
    row2.setOrientation(LinearLayout.HORIZONTAL);

    Button click = makeKeyButton("Click");
    click.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Click passes button 1 and Right-click passes button 3 to the client.
            tapAtLast(1);
          }
        });
    row2.addView(click);

    Button rightClick = makeKeyButton("Right-click");
    rightClick.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            tapAtLast(3);
          }
        });
    row2.addView(rightClick);

    dragButton = makeKeyButton("Drag");
    dragButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            toggleDrag();
          }
        });
    row2.addView(dragButton);

    Button typeBtn = makeKeyButton("Type...");
    typeBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showTypeDialog();
          }
        });
    row2.addView(typeBtn);

    Button zoomOut = makeKeyButton("Zoom \u2212");
    zoomOut.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // 0.8 and 1.25 are reciprocals (0.8 × 1.25 = 1), so one zoom out followed by one zoom
            // in returns the same factor.
            remoteView.zoomBy(0.8f);
          }
        });
    row2.addView(zoomOut);

    Button fit = makeKeyButton("Fit");
    fit.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            remoteView.resetZoom();
          }
        });
    row2.addView(fit);

    Button zoomIn = makeKeyButton("Zoom +");
    zoomIn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            remoteView.zoomBy(1.25f);
          }
        });
    row2.addView(zoomIn);

    addRow(new HorizontalScrollView(this), row2);
  }

  private void addStickyKey(LinearLayout row, final String label, final int keysym) {
    final Button b = makeKeyButton(label);
    b.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MiraiClient c = client;
            // With no client nothing happens, so a sticky key cannot be latched while
            // disconnected.
            if (c == null) return;
            // indexOf tells whether this button is latched. If it is, a release is sent and the
            // entry is removed at the same index from both parallel lists to keep them aligned;
            // otherwise a press is sent and the pair is appended.
            int idx = stickyButtons.indexOf(b);
            if (idx >= 0) {
              c.sendKey(keysym, false);
              stickyButtons.remove(idx);
              stickyKeysyms.remove(idx);
              b.setBackground(rounded(C_BTN, C_BTN_BORDER, 8));
            } else {
              c.sendKey(keysym, true);
              stickyButtons.add(b);
              stickyKeysyms.add(keysym);
              b.setBackground(rounded(C_ACTIVE, C_ACCENT, 8));
            }
          }
        });
    // Registered whether latched or not, so clearInputStateLocal can reset the look of every
    // sticky key.
    allStickyButtons.add(b);
    row.addView(b);
  }

  private void addTapKey(LinearLayout row, final String label, final int keysym) {
    final Button b = makeKeyButton(label);
    b.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MiraiClient c = client;
            if (c == null) return;
            c.sendKey(keysym, true);
            c.sendKey(keysym, false);
          }
        });
    row.addView(b);
  }

  private void buildConnectOverlay() {
    connectOverlay = new FrameLayout(this);
    connectOverlay.setBackgroundColor(C_BG);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(22), dp(24), dp(22), dp(20));
    card.setBackground(rounded(C_PANEL, 0xFF22315A, 18));

    TextView title = new TextView(this);
    title.setText("ValvoNex");
    title.setTextColor(C_ACCENT);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    card.addView(title);

    TextView subtitle = new TextView(this);
    subtitle.setText("Linux remote desktop in your browser or app");
    subtitle.setTextColor(C_MUTED);
    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    subtitle.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    subLp.setMargins(0, dp(2), 0, dp(14));
    card.addView(subtitle, subLp);

    TextView hint = new TextView(this);
    hint.setText(
        "Paste the viewer URL printed by \"valvonex start\" or \"valvonex status\""
            + " (it includes ?token=...). HTTPS Tailscale URLs are supported.");
    hint.setTextColor(C_MUTED);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    hint.setLineSpacing(0, 1.15f);
    LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    hintLp.setMargins(0, 0, 0, dp(12));
    card.addView(hint, hintLp);

    urlInput = new EditText(this);
    urlInput.setHint("http://100.x.x.x:7443/?token=...");
    urlInput.setHintTextColor(0xFF64748B);
    urlInput.setTextColor(C_TEXT);
    urlInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    urlInput.setSingleLine(true);
    urlInput.setBackground(rounded(0xFF0F172A, C_BTN_BORDER, 10));
    urlInput.setPadding(dp(12), dp(11), dp(12), dp(11));
    // Restores the URL that connectClicked last saved, with the cursor placed at its end.
    String saved = prefs.getString("url", "");
    if (!saved.isEmpty()) {
      urlInput.setText(saved);
      urlInput.setSelection(saved.length());
    }
    card.addView(urlInput, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    connectStatus = new TextView(this);
    connectStatus.setTextColor(C_MUTED);
    connectStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    csLp.setMargins(0, dp(8), 0, 0);
    card.addView(connectStatus, csLp);

    errorText = new TextView(this);
    errorText.setTextColor(C_BAD);
    errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    errorText.setText("");
    card.addView(errorText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    connectButton = new Button(this);
    connectButton.setAllCaps(false);
    connectButton.setText("Connect");
    connectButton.setTextColor(0xFFFFFFFF);
    connectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    connectButton.setTypeface(Typeface.DEFAULT_BOLD);
    connectButton.setBackground(rounded(0xFF2A3F7A, C_ACCENT, 10));
    connectButton.setPadding(dp(14), dp(11), dp(14), dp(11));
    connectButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            connectClicked();
          }
        });
    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    btnLp.setMargins(0, dp(8), 0, 0);
    card.addView(connectButton, btnLp);

    FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    cardLp.gravity = Gravity.CENTER;
    cardLp.setMargins(dp(22), dp(16), dp(22), dp(16));
    connectOverlay.addView(card, cardLp);
  }

  // ----- connect / disconnect -----

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
    }
    // Clearing focus matters because dispatchKeyEvent passes keys to the system while urlInput has
    // focus.
    urlInput.clearFocus();
  }

  private void connectClicked() {
    // Trimmed so pasted whitespace doesn't count; an empty field shows an error and nothing
    // connects.
    String url = urlInput.getText().toString().trim();
    if (url.isEmpty()) {
      errorText.setText("Paste the viewer URL first.");
      return;
    }
    hideKeyboard();
    // Saved before the client is built, so even a URL the constructor rejects is restored on the
    // next launch.
    prefs.edit().putString("url", url).apply();
    errorText.setText("");
    connectStatus.setText("Connecting...");
    // Stays disabled until onConnected, onDisconnected or a constructor failure enables it again,
    // which blocks double submits.
    connectButton.setEnabled(false);

    // Tear down any previous connection first.
    if (client != null) {
      // Bumped before the old client is closed, so any callback it delivers during or after close
      // sees a mismatch. Example: generation 4 with an old client becomes 5 here, then 6 below for
      // the new client.
      generation++;
      MiraiClient old = client;
      client = null;
      old.close();
    }
    final int gen = ++generation;
    // Clears the previous frame and the local sticky, drag and hardware-key tracking for a fresh
    // session.
    remoteView.clearFrame();
    clearInputStateLocal();

    MiraiClient c;
    try {
      c =
          new MiraiClient(
              url,
              new MiraiClient.Listener() {
                @Override
                public void onConnected(
                    final String hostname,
                    final int outW,
                    final int outH,
                    final boolean remoteCursor) {
                  runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          // Dropped if another connect or disconnect has happened since this
                          // client was created.
                          if (gen != generation) return;
                          isConnected = true;
                          // A null or empty hostname falls back to "Remote"; statsRunnable later
                          // uses hostLabel for the status line.
                          hostLabel = (hostname == null || hostname.isEmpty()) ? "Remote" : hostname;
                          // Shows the output size until the first stats tick replaces the text
                          // with fps and Mbps.
                          statusText.setText(hostLabel + "  " + outW + "x" + outH);
                          connectButton.setEnabled(true);
                          connectStatus.setText("");
                          errorText.setText("");
                          connectOverlay.setVisibility(View.GONE);
                          topBar.setVisibility(View.VISIBLE);
                          bottomBar.setVisibility(View.VISIBLE);
                          remoteView.setRemoteCursor(remoteCursor);
                          remoteView.requestFocus();
                          // Keeps the screen on while connected; resetConnectionUi clears the
                          // flag.
                          getWindow()
                              .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                          if (!touchHintShown) {
                            touchHintShown = true;
                            Toast.makeText(
                                    MainActivity.this,
                                    "Drag to move \u00b7 tap to click \u00b7 long-press for"
                                        + " right-click \u00b7 pinch to zoom",
                                    Toast.LENGTH_LONG)
                                .show();
                          }
                        }
                      });
                }

                @Override
                public void onFrame(Bitmap bmp, int seq, int bytes) {
                  // Frames from a stale connection are dropped.
                  if (gen != generation) {
                    bmp.recycle();
                    return;
                  }
                  // Only frames of the current connection reach the counters and the view.
                  framesSec.incrementAndGet();
                  bytesSec.addAndGet(bytes);
                  remoteView.setFrame(bmp, seq, bytes);
                }

                @Override
                public void onConfig(final int fps, final int quality, final double scale) {
                  runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          if (gen != generation) return;
                          updateModeFromConfig(fps, quality, scale);
                        }
                      });
                }

                @Override
                public void onDisconnected(final String reason, final boolean authFailed) {
                  runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          // Only the current client's disconnect resets the UI. Clearing client
                          // stops touch and key handlers from sending.
                          if (gen != generation) return;
                          isConnected = false;
                          client = null;
                          resetConnectionUi(reason);
                        }
                      });
                }
              });
    } catch (IllegalArgumentException e) {
      // The constructor rejected the URL, so the button comes back and its message (or "Invalid
      // URL") is shown. client stays null, and the generation already bumped belongs to no
      // listener.
      connectButton.setEnabled(true);
      connectStatus.setText("");
      errorText.setText(e.getMessage() == null ? "Invalid URL" : e.getMessage());
      return;
    }
    // Assigned before start(), so the field is set before any callback of this client can arrive.
    client = c;
    c.start();
  }

  /** Return the client-side UI to its connect-overlay state. */
  private void resetConnectionUi(String reason) {
    // Shared by disconnectNow and onDisconnected; a null reason shows no error text.
    isConnected = false;
    connectButton.setEnabled(true);
    connectStatus.setText("");
    errorText.setText(reason == null ? "" : reason);
    connectOverlay.setVisibility(View.VISIBLE);
    topBar.setVisibility(View.GONE);
    bottomBar.setVisibility(View.GONE);
    remoteView.clearFrame();
    remoteView.cancelGesture();
    clearInputStateLocal();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void disconnectNow() {
    // Releases run while client is still set, since releaseInputState needs it to send the
    // key-ups.
    releaseInputState();
    // Bumping the generation makes every later callback of the old client, including its
    // onDisconnected, a no-op.
    generation++;
    MiraiClient old = client;
    client = null;
    if (old != null) {
      old.close();
    }
    resetConnectionUi("");
  }

  // ----- performance mode -----

  private void cycleMode() {
    // Ignored while disconnected, so modeIndex doesn't drift offline. From Sharp, index (2 + 1) %
    // 3 = 0 wraps back to Balanced.
    if (!isConnected || client == null) return;
    modeIndex = (modeIndex + 1) % MODE_NAMES.length;
    applyMode();
  }

  private void applyMode() {
    modeButton.setText(MODE_NAMES[modeIndex]);
    MiraiClient c = client;
    if (c != null) {
      // Saver sends "cfg 15 50 0.50". Locale.US keeps the decimal separator a dot whatever the
      // device locale.
      c.sendCommand(
          "cfg "
              + MODE_FPS[modeIndex]
              + " "
              + MODE_QUALITY[modeIndex]
              + " "
              + String.format(Locale.US, "%.2f", MODE_SCALE[modeIndex]));
    }
  }

  /** Reflect config messages from the server in the mode button. */
  private void updateModeFromConfig(int fps, int quality, double scale) {
    int match = -1;
    for (int i = 0; i < MODE_NAMES.length; i++) {
      // A match needs equal fps and quality and a scale within 0.011, so 0.5 and 0.50 match, and
      // so do 1.0 and 0.999.
      if (MODE_FPS[i] == fps
          && MODE_QUALITY[i] == quality
          && Math.abs(MODE_SCALE[i] - scale) < 0.011) {
        match = i;
        break;
      }
    }
    if (match >= 0) {
      modeIndex = match;
      modeButton.setText(MODE_NAMES[match]);
    } else {
      // No preset matched: the button shows Custom and modeIndex keeps its old value, so the next
      // cycle moves on from the last known preset.
      modeButton.setText("Custom");
    }
  }

  // ----- mouse helpers -----

  private void tapAtLast(int button) {
    MiraiClient c = client;
    if (c == null) return;
    // The press and release happen at remoteView.lastX() and lastY(), not at a new touch point.
    c.sendMove(remoteView.lastX(), remoteView.lastY());
    c.sendButton(button, true);
    c.sendButton(button, false);
  }

  private void toggleDrag() {
    MiraiClient c = client;
    if (c == null) return;
    // Drag latches button 1: the first tap moves and presses, the second releases.
    // releaseInputState also releases it if still on.
    dragOn = !dragOn;
    if (dragOn) {
      c.sendMove(remoteView.lastX(), remoteView.lastY());
      c.sendButton(1, true);
      dragButton.setBackground(rounded(C_ACTIVE, C_ACCENT, 8));
    } else {
      c.sendButton(1, false);
      dragButton.setBackground(rounded(C_BTN, C_BTN_BORDER, 8));
    }
  }

  /**
   * Resets only local tracking and button looks, and sends nothing. Callers either send releases
   * first or have no client.
   */
  private void clearInputStateLocal() {
    stickyButtons.clear();
    stickyKeysyms.clear();
    for (Button b : allStickyButtons) {
      b.setBackground(rounded(C_BTN, C_BTN_BORDER, 8));
    }
    dragOn = false;
    if (dragButton != null) {
      dragButton.setBackground(rounded(C_BTN, C_BTN_BORDER, 8));
    }
    hwModifiers = 0;
    hwKeysDown.clear();
  }

  /** Release every button/key/modifier still held on the remote machine. */
  private void releaseInputState() {
    MiraiClient c = client;
    if (c == null) {
      clearInputStateLocal();
      return;
    }
    // Releases go out in this order: sticky keys, hardware keys, the drag button, then hardware
    // modifiers, before local state is cleared. With no client, only local state is cleared.
    for (int i = 0; i < stickyKeysyms.size(); i++) {
      c.sendKey(stickyKeysyms.get(i), false);
    }
    for (int keysym : hwKeysDown) {
      c.sendKey(keysym, false);
    }
    if (dragOn) {
      c.sendButton(1, false);
    }
    if ((hwModifiers & HW_SHIFT) != 0) c.sendKey(KS_SHIFT_L, false);
    if ((hwModifiers & HW_CTRL) != 0) c.sendKey(KS_CONTROL_L, false);
    if ((hwModifiers & HW_ALT) != 0) c.sendKey(KS_ALT_L, false);
    if ((hwModifiers & HW_META) != 0) c.sendKey(KS_META_L, false);
    clearInputStateLocal();
  }

  // ----- type dialog -----

  private void showTypeDialog() {
    // No dialog opens without a client. Send reads client again at click time because the
    // connection may end while the dialog is open.
    if (client == null) return;
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setSingleLine(true);
    input.setTextColor(C_TEXT);
    input.setHintTextColor(C_MUTED);
    input.setHint("Text to type on the remote machine");
    input.setPadding(dp(16), dp(12), dp(16), dp(12));

    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("Type text")
            .setView(input)
            .setPositiveButton(
                "Send",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface d, int which) {
                    MiraiClient c = client;
                    if (c != null) {
                      // The whole field goes in one sendText call, so an empty field is sent as an
                      // empty string.
                      c.sendText(input.getText().toString());
                    }
                  }
                })
            .setNegativeButton("Cancel", null)
            .create();
    dialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface d) {
            // Once the dialog is visible, the field takes focus and the soft keyboard is
            // requested, so typing can start right away.
            input.requestFocus();
            InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
              imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
          }
        });
    dialog.show();
  }

  // ----- hardware keyboard -----

  private void syncHardwareModifiers(int metaState) {
    MiraiClient c = client;
    if (c == null) return;
    int desired = 0;
    // The left and right Android modifier flags fold into the same bit.
    if ((metaState & KeyEvent.META_SHIFT_ON) != 0) desired |= HW_SHIFT;
    if ((metaState & KeyEvent.META_CTRL_ON) != 0) desired |= HW_CTRL;
    if ((metaState & KeyEvent.META_ALT_ON) != 0) desired |= HW_ALT;
    if ((metaState & KeyEvent.META_META_ON) != 0) desired |= HW_META;

    int[] bits = {HW_SHIFT, HW_CTRL, HW_ALT, HW_META};
    int[] keysyms = {KS_SHIFT_L, KS_CONTROL_L, KS_ALT_L, KS_META_L};
    // Sends only the difference between desired and hwModifiers. Example: hwModifiers = HW_CTRL
    // (2) and the event has only Shift (desired 1); Shift is pressed, Ctrl released, and
    // hwModifiers becomes 1.
    for (int i = 0; i < bits.length; i++) {
      boolean want = (desired & bits[i]) != 0;
      boolean have = (hwModifiers & bits[i]) != 0;
      if (want && !have) {
        c.sendKey(keysyms[i], true);
      } else if (!want && have) {
        c.sendKey(keysyms[i], false);
      }
    }
    hwModifiers = desired;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    MiraiClient c = client;
    // Without a live connection, keys behave as normal Android keys.
    if (!isConnected || c == null) {
      return super.dispatchKeyEvent(event);
    }
    // Let the connect-overlay URL field type normally.
    if (urlInput != null && urlInput.hasFocus()) {
      return super.dispatchKeyEvent(event);
    }
    int keyCode = event.getKeyCode();
    // Let Back navigate away from the app.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return super.dispatchKeyEvent(event);
    }
    int action = event.getAction();
    int modKeysym = modifierKeysym(keyCode);
    // Modifier keys send their keysym straight away. Auto-repeat downs are skipped, so the remote
    // side sees one press per physical press, and the event is consumed.
    if (modKeysym != 0) {
      int bit = modifierBit(keyCode);
      if (action == KeyEvent.ACTION_DOWN) {
        if (event.getRepeatCount() == 0) {
          c.sendKey(modKeysym, true);
          hwModifiers |= bit;
        }
      } else if (action == KeyEvent.ACTION_UP) {
        c.sendKey(modKeysym, false);
        hwModifiers &= ~bit;
      }
      return true;
    }
    int keysym = mapKeyCode(keyCode);
    if (keysym == 0) {
      // Unmapped key; leave it to the system.
      return super.dispatchKeyEvent(event);
    }
    if (action == KeyEvent.ACTION_DOWN) {
      // Before each key press, the remote modifiers are brought in line with the event's meta
      // state, which covers modifiers whose own events never reached this path.
      syncHardwareModifiers(event.getMetaState());
      // Only the first down is forwarded and recorded; auto-repeat downs are consumed without
      // sending.
      if (event.getRepeatCount() == 0) {
        c.sendKey(keysym, true);
        hwKeysDown.add(keysym);
      }
    } else if (action == KeyEvent.ACTION_UP) {
      // A release is sent even if the key is not in hwKeysDown.
      c.sendKey(keysym, false);
      hwKeysDown.remove(keysym);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Never leave keys or buttons held while backgrounded.
    releaseInputState();
    // Also drops any half-finished touch gesture in the remote view.
    remoteView.cancelGesture();
  }

  @Override
  protected void onDestroy() {
    // Stops the stats loop and any other posted task before teardown.
    handler.removeCallbacksAndMessages(null);
    releaseInputState();
    // Same order as disconnectNow (release, bump, close) but with no UI reset, since the activity
    // is going away.
    generation++;
    MiraiClient old = client;
    client = null;
    if (old != null) {
      old.close();
    }
    super.onDestroy();
  }

  // X11 keysyms of the left modifier keys
  private static final int KS_SHIFT_L = 0xFFE1;
  private static final int KS_CONTROL_L = 0xFFE3;
  private static final int KS_ALT_L = 0xFFE9;
  private static final int KS_META_L = 0xFFEB;

  // bits of hwModifiers
  private static final int HW_SHIFT = 1;
  private static final int HW_CTRL = 2;
  private static final int HW_ALT = 4;
  private static final int HW_META = 8;

  /** Android keycode -> X11 keysym (US layout). 0 means "unmapped". */
  private static int mapKeyCode(int k) {
    if (k >= KeyEvent.KEYCODE_A && k <= KeyEvent.KEYCODE_Z) {
      // This relies on KEYCODE_A to KEYCODE_Z being contiguous. KEYCODE_C is two past A, giving
      // 0x61 + 2 = 0x63, 'c'. Letters are always sent lowercase, and Shift travels as its own key
      // events.
      return (k - KeyEvent.KEYCODE_A) + 0x61; // a-z are the ASCII keysyms
    }
    if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) {
      // Digits likewise: KEYCODE_7 gives 0x30 + 7 = 0x37, '7'.
      return (k - KeyEvent.KEYCODE_0) + 0x30;
    }
    if (k >= KeyEvent.KEYCODE_F1 && k <= KeyEvent.KEYCODE_F12) {
      // F1 to F12 are contiguous in both tables: KEYCODE_F3 gives 0xFFBE + 2 = 0xFFC0.
      return (k - KeyEvent.KEYCODE_F1) + 0xFFBE;
    }
    switch (k) {
      case KeyEvent.KEYCODE_ENTER:
        return 0xFF0D;
      case KeyEvent.KEYCODE_DEL:
        return 0xFF08;
      case KeyEvent.KEYCODE_FORWARD_DEL:
        return 0xFFFF;
      case KeyEvent.KEYCODE_TAB:
        return 0xFF09;
      case KeyEvent.KEYCODE_ESCAPE:
        return 0xFF1B;
      case KeyEvent.KEYCODE_SPACE:
        return 0x20;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        return 0xFF51;
      case KeyEvent.KEYCODE_DPAD_UP:
        return 0xFF52;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        return 0xFF53;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        return 0xFF54;
      case KeyEvent.KEYCODE_PAGE_UP:
        return 0xFF55;
      case KeyEvent.KEYCODE_PAGE_DOWN:
        return 0xFF56;
      case KeyEvent.KEYCODE_MOVE_HOME:
        return 0xFF50;
      case KeyEvent.KEYCODE_MOVE_END:
        return 0xFF57;
      case KeyEvent.KEYCODE_INSERT:
        return 0xFF63;
      case KeyEvent.KEYCODE_CAPS_LOCK:
        return 0xFFE5;
      case KeyEvent.KEYCODE_NUM_LOCK:
        return 0xFF7F;
      case KeyEvent.KEYCODE_SCROLL_LOCK:
        return 0xFF14;
      case KeyEvent.KEYCODE_BREAK:
        return 0xFF13;
      case KeyEvent.KEYCODE_SYSRQ:
        return 0xFF61;
      case KeyEvent.KEYCODE_COMMA:
        return 0x2C;
      case KeyEvent.KEYCODE_PERIOD:
        return 0x2E;
      case KeyEvent.KEYCODE_MINUS:
        return 0x2D;
      case KeyEvent.KEYCODE_EQUALS:
        return 0x3D;
      case KeyEvent.KEYCODE_LEFT_BRACKET:
        return 0x5B;
      case KeyEvent.KEYCODE_RIGHT_BRACKET:
        return 0x5D;
      case KeyEvent.KEYCODE_BACKSLASH:
        return 0x5C;
      case KeyEvent.KEYCODE_SEMICOLON:
        return 0x3B;
      case KeyEvent.KEYCODE_APOSTROPHE:
        return 0x27;
      case KeyEvent.KEYCODE_SLASH:
        return 0x2F;
      case KeyEvent.KEYCODE_GRAVE:
        return 0x60;
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        return 0xFF8D;
    }
    // 0 makes dispatchKeyEvent hand the key back to the system.
    return 0;
  }

  /** Which of our modifier bits a physical modifier key toggles. */
  private static int modifierBit(int k) {
    // dispatchKeyEvent calls this only after modifierKeysym returned nonzero, so both switches
    // must list the same keycodes.
    switch (k) {
      case KeyEvent.KEYCODE_SHIFT_LEFT:
      case KeyEvent.KEYCODE_SHIFT_RIGHT:
        return HW_SHIFT;
      case KeyEvent.KEYCODE_CTRL_LEFT:
      case KeyEvent.KEYCODE_CTRL_RIGHT:
        return HW_CTRL;
      case KeyEvent.KEYCODE_ALT_LEFT:
      case KeyEvent.KEYCODE_ALT_RIGHT:
        return HW_ALT;
      case KeyEvent.KEYCODE_META_LEFT:
      case KeyEvent.KEYCODE_META_RIGHT:
        return HW_META;
    }
    return 0;
  }

  /**
   * Returning 0 tells dispatchKeyEvent the key is not a modifier. Left and right keys share one
   * keysym, so the remote side can't tell the two sides apart.
   */
  private static int modifierKeysym(int k) {
    switch (k) {
      case KeyEvent.KEYCODE_SHIFT_LEFT:
      case KeyEvent.KEYCODE_SHIFT_RIGHT:
        return KS_SHIFT_L;
      case KeyEvent.KEYCODE_CTRL_LEFT:
      case KeyEvent.KEYCODE_CTRL_RIGHT:
        return KS_CONTROL_L;
      case KeyEvent.KEYCODE_ALT_LEFT:
      case KeyEvent.KEYCODE_ALT_RIGHT:
        return KS_ALT_L;
      case KeyEvent.KEYCODE_META_LEFT:
      case KeyEvent.KEYCODE_META_RIGHT:
        return KS_META_L;
    }
    return 0;
  }
}
