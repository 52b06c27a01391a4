/*
 * Displays the newest decoded remote-desktop bitmap letterboxed into the view, with zoom from 1 to
 * 4 and panning, and turns touch gestures into normalized cursor moves, clicks and wheel notches
 * for an InputListener. Frames arrive through setFrame, which may run off the UI thread and parks
 * the bitmap in a pending slot guarded by frameLock; onDraw later adopts it as current.
 * computeDstRect derives the frame's on-screen rectangle from frame size, view size, zoom and pan,
 * and drawing, normalize, insideVideo and zoomAround all recompute it before use. onTouchEvent
 * records each pointer in touches and sorts the gesture into tap, long press, drag, two-finger
 * tap, scroll, pan or pinch, with a delayed Runnable delivering the long-press right click.
 */
package dev.valvonex.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders the remote desktop and converts touch into mouse input.
 *
 * <ul>
 *   <li>tap = left click, long-press = right click, two-finger tap = right click</li>
 *   <li>one-finger drag moves the cursor (absolute, normalized positioning)</li>
 *   <li>two-finger vertical drag = wheel scroll, or pan while zoomed in</li>
 *   <li>pinch = zoom in (digital pan/zoom)</li>
 * </ul>
 */
public class RemoteView extends View {

    /**
     * Coordinates passed out are fractions of the remote frame, where 0,0 is its top-left corner
     * and 1,1 its bottom-right. Calls come from onTouchEvent and from the posted long-press
     * Runnable, both on the UI thread.
     */
    public interface InputListener {
        void onTouchMove(float normX, float normY);
        void onTouchTap(float normX, float normY, int button); // 1 left, 3 right
        void onTouchButton(int button, boolean down);
        void onTouchWheel(int notches);
    }

    private InputListener listener;

    // ---- frame ----
    private final Object frameLock = new Object();
    /**
     * pending is the newest frame not yet drawn and current is the frame onDraw last adopted. In
     * the shown code both are reassigned only while holding frameLock.
     */
    private Bitmap pending;
    private Bitmap current;
    /**
     * Volatile so that hasFrame and the geometry code on the UI thread see sizes written by
     * setFrame without taking frameLock.
     */
    private volatile int frameW = 0;
    private volatile int frameH = 0;

    private int lastSeq = 0;

    // reuse paint/rects to avoid per-frame allocations
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    private boolean drawRemoteCursor = true;
    /**
     * Last normalized pointer position, starting at the centre; sendMove and setLastPointer update
     * it.
     */
    private float lastX = 0.5f;
    private float lastY = 0.5f;

    // ---- zoom / pan ----
    private float zoom = 1f;
    /**
     * panX and panY are view-pixel offsets of the frame's centre from the view's centre. They stay
     * within half the amount by which the zoomed frame overflows the view.
     */
    private float panX = 0f;
    private float panY = 0f;

    // ---- touch state ----
    private float downNormX, downNormY;
    private long gestureStart;
    private boolean singleMoved;
    private boolean longPressFired;
    private boolean multiTouch;

    // two-finger state
    private float twoMidX = 0.5f, twoMidY = 0.5f;
    /**
     * Previous two-finger centroid in view pixels, used as the base for pan deltas.
     */
    private float lastTwoAvgX, lastTwoAvgY;
    private float pinchStartDist;
    private float pinchStartZoom;
    private long lastMoveSent;

    // Multi-finger bookkeeping.
    private final Map<Integer, float[]> touches = new LinkedHashMap<>();
    private float scrollLastY;
    /**
     * Fractional wheel notches carried between move events, so slow drags still add up to whole
     * notches.
     */
    private float scrollAccum;
    private boolean twoFingerTapCandidate;
    private float twoFingerMoveAccum;
    private long twoFingerStart;
    private boolean twoFingerMoved;
    private boolean pinchMode;
    private final float density;
    private final int touchSlop;

    /**
     * Runs 550 ms after ACTION_DOWN unless it is removed first. It right-clicks only while exactly
     * one finger is tracked and that finger has not moved past slop. It sets longPressFired so the
     * later ACTION_UP does not also send a left click.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override public void run() {
            if (touches.size() == 1 && !singleMoved && !longPressFired) {
                longPressFired = true;
                if (listener != null) listener.onTouchTap(downNormX, downNormY, 3);
            }
        }
    };

    public RemoteView(Context c) {
        super(c);
        setBackgroundColor(Color.rgb(5, 7, 13));
        setFocusable(true);
        setFocusableInTouchMode(true);
        density = getResources().getDisplayMetrics().density;
        // 8 dp rounded to pixels; at density 2 this is (int)16.5 = 16 px. It is the threshold for
        // drag, pinch-start and two-finger-move checks.
        touchSlop = (int) (8 * density + 0.5f);
    }

    public void setInputListener(InputListener l) { listener = l; }

    public void setRemoteCursor(boolean drawIt) { drawRemoteCursor = drawIt; }

    /** Install a decoded frame. Owns/recycles bitmaps. */
    public void setFrame(Bitmap b, int seq, int bytes) {
        if (b == null) return;
        synchronized (frameLock) {
            // A sequence number not newer than the last accepted one is dropped and its bitmap
            // recycled, unless it trails by 2^30 or more, which is taken as wraparound. With
            // lastSeq 10, seq 9 is dropped. With lastSeq 2000000000, seq 5 is accepted.
            if (seq <= lastSeq && lastSeq - seq < 1073741824) { b.recycle(); return; } // out of order
            lastSeq = seq;
            Bitmap old = pending;
            pending = b;
            frameW = b.getWidth();
            frameH = b.getHeight();
            // The replaced pending frame was never drawn, so it is recycled unless it is the same
            // object as the new frame or the one being displayed.
            if (old != null && old != pending && old != current) old.recycle();
        }
        // postInvalidate, unlike invalidate, may be called from any thread.
        postInvalidate();
    }

    public void clearFrame() {
        synchronized (frameLock) {
            // Resetting lastSeq to 0 lets the next setFrame with any positive sequence be
            // accepted. Zoom and pan go back to the unzoomed, centred view.
            if (pending != null && pending != current) pending.recycle();
            pending = null;
            current = null;
            frameW = 0;
            frameH = 0;
            lastSeq = 0;
        }
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        postInvalidate();
    }

    public float getZoom() { return zoom; }

    /**
     * Clamps the zoom to between 1 and 4, and any value at or below 1.001 snaps to exactly 1 with
     * pan cleared. Otherwise the existing pan is only clamped to the new size and is not
     * re-centred on a focus point.
     */
    public void setZoom(float z) {
        if (z < 1f) z = 1f;
        if (z > 4f) z = 4f;
        zoom = z;
        if (zoom <= 1.001f) {
            zoom = 1f;
            panX = 0f;
            panY = 0f;
        } else {
            clampPan();
        }
        invalidate();
    }

    public void zoomBy(float factor) { setZoom(zoom * factor); }

    public void resetZoom() { setZoom(1f); }

    private void zoomAround(float focusX, float focusY, float newZoom) {
        if (newZoom < 1f) newZoom = 1f;
        if (newZoom > 4f) newZoom = 4f;
        int vw = getWidth();
        int vh = getHeight();
        int fw = frameW;
        int fh = frameH;
        if (vw <= 0 || vh <= 0 || fw <= 0 || fh <= 0) {
            setZoom(newZoom);
            return;
        }
        computeDstRect(vw, vh);
        // u and v are the focus point's fraction across the current destination rect. They are
        // clamped, so a focus in the letterbox bars pins to the nearest frame edge.
        float u = (focusX - dstRect.left) / Math.max(1f, dstRect.width());
        float v = (focusY - dstRect.top) / Math.max(1f, dstRect.height());
        if (u < 0f) u = 0f;
        if (u > 1f) u = 1f;
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        zoom = newZoom;
        if (zoom <= 1.001f) {
            zoom = 1f;
            panX = 0f;
            panY = 0f;
            invalidate();
            return;
        }
        float fit = Math.min(vw / (float) fw, vh / (float) fh);
        float baseW = fw * fit;
        float baseH = fh * fit;
        float newVideoW = baseW * zoom;
        float newVideoH = baseH * zoom;
        // This pan makes computeDstRect's left, (vw - drawW)/2 + panX, plus u*drawW equal focusX,
        // keeping the same remote point under the fingers. Example: a 1000x1000 view and frame at
        // zoom 2 with focus 250 and u 0.25 gives panX 250 - 500 + 500 = 250, so left is -250 and
        // -250 + 0.25*2000 = 250. clampPan may shift this near the edges.
        panX = focusX - u * newVideoW - (vw - newVideoW) / 2f;
        panY = focusY - v * newVideoH - (vh - newVideoH) / 2f;
        clampPan();
        invalidate();
    }

    /**
     * Limits pan to half the overflow of the zoomed frame on each axis, and an axis that fits has
     * range zero and is pinned to 0. Example: a 1000x1000 view and frame at zoom 2 overflow by
     * 1000, so panX stays within ±500.
     */
    private void clampPan() {
        int vw = getWidth();
        int vh = getHeight();
        int fw = frameW;
        int fh = frameH;
        if (vw <= 0 || vh <= 0 || fw <= 0 || fh <= 0) {
            panX = 0f;
            panY = 0f;
            return;
        }
        float fit = Math.min(vw / (float) fw, vh / (float) fh);
        float videoW = fw * fit * zoom;
        float videoH = fh * fit * zoom;
        float maxX = Math.max(0f, (videoW - vw) / 2f);
        float maxY = Math.max(0f, (videoH - vh) / 2f);
        if (panX < -maxX) panX = -maxX;
        if (panX > maxX) panX = maxX;
        if (panY < -maxY) panY = -maxY;
        if (panY > maxY) panY = maxY;
        if (maxX == 0f) panX = 0f;
        if (maxY == 0f) panY = 0f;
    }

    public void setLastPointer(float nx, float ny) {
        lastX = nx;
        lastY = ny;
    }

    public float lastX() { return lastX; }
    public float lastY() { return lastY; }

    public boolean hasFrame() { return frameW > 0 && frameH > 0; }

    /**
     * Drops the tracked pointers and the pending long press. Fingers still down reappear through
     * ACTION_MOVE's unknown-pointer branch, taking their current position as the start point.
     */
    public void cancelGesture() {
        removeCallbacks(longPressRunnable);
        touches.clear();
        singleMoved = false;
        longPressFired = false;
        twoFingerTapCandidate = false;
    }

    /** Destination rect for the frame inside the view (letterbox fit + zoom/pan). */
    private void computeDstRect(int vw, int vh) {
        int fw = frameW;
        int fh = frameH;
        if (fw <= 0 || fh <= 0 || vw <= 0 || vh <= 0) {
            // Without a frame the whole view is the target, so normalize maps across the full
            // view.
            dstRect.set(0, 0, vw, vh);
            return;
        }
        // Letterbox fit uses the smaller axis ratio. A 1920x1080 frame in a 1000x500 view uses
        // min(0.52, 0.46), drawing about 889x500 with roughly 55 px bars left and right.
        float fit = Math.min(vw / (float) fw, vh / (float) fh);
        float scale = fit * zoom;
        // At least 1 px, so the divisions in normalize and zoomAround never divide by zero.
        int drawW = Math.max(1, Math.round(fw * scale));
        int drawH = Math.max(1, Math.round(fh * scale));

        // Pan is clamped again here against the rounded size, so the rect is consistent even if
        // zoom or frame size changed since the last clampPan. As a side effect, every caller may
        // alter panX and panY.
        float maxX = Math.max(0f, (drawW - vw) / 2f);
        float maxY = Math.max(0f, (drawH - vh) / 2f);
        if (panX < -maxX) panX = -maxX;
        if (panX > maxX) panX = maxX;
        if (panY < -maxY) panY = -maxY;
        if (panY > maxY) panY = maxY;
        if (maxX == 0f) panX = 0f;
        if (maxY == 0f) panY = 0f;

        int left = Math.round((vw - drawW) / 2f + panX);
        int top = Math.round((vh - drawH) / 2f + panY);
        dstRect.set(left, top, left + drawW, top + drawH);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int vw = getWidth();
        int vh = getHeight();

        // adopt the newest frame
        Bitmap bmp;
        // The swap happens under the lock, so setFrame sees current updated and will not recycle
        // the bitmap about to be drawn; drawing itself runs outside the lock.
        synchronized (frameLock) {
            if (pending != null) {
                current = pending;
                pending = null;
            }
            bmp = current;
        }
        if (bmp == null) return; // background color shows through

        computeDstRect(vw, vh);
        srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        // srcRect is the whole bitmap, so scaling, letterboxing and pan come entirely from
        // dstRect.
        canvas.drawBitmap(bmp, srcRect, dstRect, paint);
    }

    // ---------------- coordinate mapping with zoom ----------------

    /** Map a view-pixel coordinate to normalized [0,1] remote-screen space, clamped. */
    private boolean normalize(float vx, float vy, float[] out) {
        // Returns false only for an empty rect. Points in the letterbox bars or beyond the view
        // clamp to 0 or 1, so they address the remote screen's border.
        int vw = getWidth();
        int vh = getHeight();
        computeDstRect(vw, vh);
        if (dstRect.width() <= 0 || dstRect.height() <= 0) return false;
        float nx = (vx - dstRect.left) / dstRect.width();
        float ny = (vy - dstRect.top) / dstRect.height();
        nx = Math.max(0f, Math.min(1f, nx));
        ny = Math.max(0f, Math.min(1f, ny));
        out[0] = nx;
        out[1] = ny;
        return true;
    }

    private boolean insideVideo(float vx, float vy) {
        computeDstRect(getWidth(), getHeight());
        return vx >= dstRect.left && vx < dstRect.right && vy >= dstRect.top && vy < dstRect.bottom;
    }

    /**
     * Records the position before notifying, so lastX and lastY reflect every move sent.
     */
    private void sendMove(float nx, float ny) {
        lastX = nx;
        lastY = ny;
        if (listener != null) listener.onTouchMove(nx, ny);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Before the first frame, events are consumed but ignored, and touches and gesture flags
        // are left as they were.
        if (!hasFrame()) return true;
        int action = e.getActionMasked();
        float[] nrm = new float[2];
        long now = SystemClock.uptimeMillis();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A new gesture starts from scratch, discarding any pointers left from an
                // interrupted stream.
                touches.clear();
                if (normalize(e.getX(), e.getY(), nrm)) {
                    downNormX = nrm[0];
                    downNormY = nrm[1];
                    // Moves the remote cursor to the touch-down point; the same coordinates are
                    // later used for the tap or long-press click.
                    sendMove(downNormX, downNormY);
                }
                float x = e.getX();
                float y = e.getY();
                // Each pointer entry is {currentX, currentY, startX, startY} in view pixels, and
                // the start pair is the reference for slop checks.
                touches.put(e.getPointerId(0), new float[]{x, y, x, y});
                gestureStart = now;
                singleMoved = false;
                longPressFired = false;
                multiTouch = false;
                twoFingerTapCandidate = false;
                twoFingerMoved = false;
                pinchMode = false;
                pinchStartDist = 0f;
                twoFingerMoveAccum = 0f;
                scrollLastY = 0f;
                scrollAccum = 0f;
                lastMoveSent = now;
                removeCallbacks(longPressRunnable);
                postDelayed(longPressRunnable, 550);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger rules out the long press.
                removeCallbacks(longPressRunnable);
                int idx = e.getActionIndex();
                int id = e.getPointerId(idx);
                float x = e.getX(idx);
                float y = e.getY(idx);
                touches.put(id, new float[]{x, y, x, y});
                // Only the change to exactly two pointers starts the two-finger gesture; a third
                // finger is tracked but resets nothing.
                if (touches.size() == 2) {
                    multiTouch = true;
                    twoFingerTapCandidate = true;
                    twoFingerMoved = false;
                    twoFingerStart = now;
                    pinchMode = false;
                    twoFingerMoveAccum = 0f;
                    float avgX = 0f;
                    float avgY = 0f;
                    for (float[] p : touches.values()) {
                        avgX += p[0];
                        avgY += p[1];
                    }
                    avgX /= touches.size();
                    avgY /= touches.size();
                    lastTwoAvgX = avgX;
                    lastTwoAvgY = avgY;
                    scrollLastY = avgY;
                    scrollAccum = 0f;
                    if (normalize(avgX, avgY, nrm)) {
                        twoMidX = nrm[0];
                        twoMidY = nrm[1];
                    }
                    Iterator<float[]> iterator = touches.values().iterator();
                    float[] p1 = iterator.next();
                    float[] p2 = iterator.next();
                    // The two entries are the first two in the LinkedHashMap's insertion order,
                    // which is the order the fingers went down.
                    pinchStartDist = (float) Math.hypot(p1[0] - p2[0], p1[1] - p2[1]);
                    pinchStartZoom = zoom;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int count = e.getPointerCount();
                // Pointers not yet in touches, for example after cancelGesture, are added with
                // their current position as the start.
                for (int i = 0; i < count; i++) {
                    int id = e.getPointerId(i);
                    float[] state = touches.get(id);
                    float x = e.getX(i);
                    float y = e.getY(i);
                    if (state == null) {
                        touches.put(id, new float[]{x, y, x, y});
                    } else {
                        state[0] = x;
                        state[1] = y;
                    }
                }
                if (touches.size() == 1) {
                    float[] primary = touches.values().iterator().next();
                    float x = primary[0];
                    float y = primary[1];
                    // Once a second finger has come and gone, the remaining finger never moves the
                    // cursor. It can only mark the two-finger gesture as moved, which blocks the
                    // two-finger tap.
                    if (multiTouch) {
                        double drift = Math.hypot(x - primary[2], y - primary[3]);
                        if (drift > touchSlop) twoFingerMoved = true;
                    } else {
                        if (!singleMoved
                                && Math.hypot(x - primary[2], y - primary[3]) > touchSlop) {
                            singleMoved = true;
                            removeCallbacks(longPressRunnable);
                        }
                        // Cursor moves are throttled to one per 8 ms, which is at most about 125
                        // per second.
                        if (normalize(x, y, nrm) && now - lastMoveSent >= 8) {
                            lastMoveSent = now;
                            sendMove(nrm[0], nrm[1]);
                        }
                    }
                } else if (touches.size() >= 2) {
                    float avgX = 0f, avgY = 0f;
                    for (float[] p : touches.values()) { avgX += p[0]; avgY += p[1]; }
                    avgX /= touches.size();
                    avgY /= touches.size();
                    if (normalize(avgX, avgY, nrm)) {
                        twoMidX = nrm[0];
                        twoMidY = nrm[1];
                    }

                    float dist = 0f;
                    // The first two fingers measure the pinch, also while a third one is down.
                    if (touches.size() >= 2) {
                        Iterator<float[]> iterator = touches.values().iterator();
                        float[] p1 = iterator.next();
                        float[] p2 = iterator.next();
                        dist = (float) Math.hypot(p1[0] - p2[0], p1[1] - p2[1]);
                        // A pinch begins once the finger distance differs from its start by more
                        // than 0.75 slop, which is 12 px at a 16 px slop. From then on the gesture
                        // can no longer be a tap.
                        if (!pinchMode && pinchStartDist > 1f
                                && Math.abs(dist - pinchStartDist) > touchSlop * 0.75f) {
                            pinchMode = true;
                            twoFingerMoved = true;
                        }
                    }

                    if (pinchMode) {
                        // Zoom follows the ratio of finger distance to the starting distance.
                        // Fingers spreading from 200 to 300 px at zoom 1 ask for 1.5, around the
                        // centroid.
                        float targetZoom = pinchStartZoom * (dist / Math.max(1f, pinchStartDist));
                        zoomAround(avgX, avgY, targetZoom);
                        if (listener != null && normalize(avgX, avgY, nrm)) {
                            twoMidX = nrm[0];
                            twoMidY = nrm[1];
                        }
                        lastTwoAvgX = avgX;
                        lastTwoAvgY = avgY;
                        scrollLastY = avgY;
                    } else if (zoom > 1.01f) {
                        float dx = avgX - lastTwoAvgX;
                        float dy = avgY - lastTwoAvgY;
                        panX += dx;
                        panY += dy;
                        clampPan();
                        if (Math.abs(dx) + Math.abs(dy) > touchSlop * 0.2f) {
                            twoFingerMoved = true;
                        }
                        lastTwoAvgX = avgX;
                        lastTwoAvgY = avgY;
                        scrollLastY = avgY;
                        invalidate();
                    } else if (twoFingerTapCandidate) {
                        // dy is positive when the fingers move up the screen.
                        float dy = scrollLastY - avgY;
                        twoFingerMoveAccum += Math.abs(dy);
                        if (twoFingerMoveAccum > touchSlop) twoFingerMoved = true;
                        scrollLastY = avgY;
                        lastTwoAvgX = avgX;
                        lastTwoAvgY = avgY;
                        // One notch per 40 dp. At density 2, an 80 px notch means a 200 px upward
                        // drag adds 2.5, giving 2 notches with 0.5 carried.
                        scrollAccum += dy / (40f * density);
                        // The int cast truncates toward zero, so partial notches are kept in both
                        // directions.
                        int notches = (int) scrollAccum;
                        if (notches != 0) {
                            scrollAccum -= notches;
                            if (listener != null) listener.onTouchWheel(notches);
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int idx = e.getActionIndex();
                touches.remove(e.getPointerId(idx));
                if (touches.size() == 1) {
                    // With one finger left, pinching stops; a new second finger recaptures the
                    // start distance and zoom.
                    scrollLastY = -1f;
                    pinchMode = false;
                    pinchStartDist = 0f;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                removeCallbacks(longPressRunnable);
                // Two-finger gestures are timed from the second finger's arrival, and single taps
                // from the first touch.
                long dur = twoFingerTapCandidate ? now - twoFingerStart : now - gestureStart;
                if (multiTouch || twoFingerTapCandidate) {
                    // A right click at the last two-finger midpoint needs no pinch, pan or scroll
                    // beyond slop and a release within 400 ms.
                    if (twoFingerTapCandidate && !twoFingerMoved && dur < 400) {
                        if (listener != null) listener.onTouchTap(twoMidX, twoMidY, 3);
                    }
                } else {
                    // A left click at the touch-down point needs no drag past slop, no long press
                    // and a release within 350 ms.
                    if (!singleMoved && !longPressFired && dur < 350) {
                        if (listener != null) listener.onTouchTap(downNormX, downNormY, 1);
                    }
                }
                touches.clear();
                twoFingerTapCandidate = false;
                twoFingerMoved = false;
                multiTouch = false;
                pinchMode = false;
                pinchStartDist = 0f;
                singleMoved = false;
                longPressFired = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture clears its state without sending any click.
                removeCallbacks(longPressRunnable);
                touches.clear();
                twoFingerTapCandidate = false;
                twoFingerMoved = false;
                multiTouch = false;
                pinchMode = false;
                pinchStartDist = 0f;
                singleMoved = false;
                longPressFired = false;
                break;
            }

            default:
                break;
        }
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the long press ensures it cannot fire after the view leaves its window.
        removeCallbacks(longPressRunnable);
    }

}
