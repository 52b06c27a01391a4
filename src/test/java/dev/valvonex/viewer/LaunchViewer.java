package dev.valvonex.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the real MainActivity under Robolectric, Android being the viewer's host, against
 * the viewer URL in -Durl, for -Dseconds of real time, then writes the window to target/viewer.png.
 * Its name keeps it out of the test run; start it with -Dtest=LaunchViewer (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
public class LaunchViewer {
  @Test
  public void run() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ((EditText) ReflectionHelpers.getField(activity, "urlInput")).setText(System.getProperty("url", ""));
    ((View) ReflectionHelpers.getField(activity, "connectButton")).performClick();
    // The main looper's clock moves in step with real time, so the stats line ticks each second.
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
    while (System.currentTimeMillis() < end) {
      Thread.sleep(16);
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }
    View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    File png = new File("target/viewer.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Status: " + ((TextView) ReflectionHelpers.getField(activity, "statusText")).getText());
    System.out.println("Error: " + ((TextView) ReflectionHelpers.getField(activity, "errorText")).getText());
    System.out.println("Picture: " + png.getAbsolutePath());
    controller.pause().stop().destroy();
  }
}
