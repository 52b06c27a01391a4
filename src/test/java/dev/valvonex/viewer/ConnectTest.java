package dev.valvonex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dev.valvonex.stubs.DesktopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  DesktopServer server;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void setUp() throws Exception {
    server = new DesktopServer("secret");
    server.start(0);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void tearDown() throws Exception {
    controller.pause().stop().destroy();
    server.stop();
  }

  @Test
  public void connects() throws Exception {
    EditText url = ReflectionHelpers.getField(activity, "urlInput");
    url.setText(server.url());
    ((Button) ReflectionHelpers.getField(activity, "connectButton")).performClick();
    View overlay = ReflectionHelpers.getField(activity, "connectOverlay");
    long end = System.currentTimeMillis() + 10000;
    while (overlay.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    TextView status = ReflectionHelpers.getField(activity, "statusText");
    assertEquals(server.hostname + "  1024x576", status.getText().toString());
  }
}
