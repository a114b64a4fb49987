/*
 * Robolectric tests query the app's paste content provider and check that it hands out the stored
 * clipboard text only for pages the policy allows. Before each test a demo session is launched and
 * ThisApp's clipboard text is set. Each test then names the target page with setPasteUrl before
 * querying, and checks the returned text, any refusal toast and the logged paste event.
 */
package com.garnozo.flamingo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garnozo.flamingo.android.R;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
  /**
   * Both the cursor query and the typed stream open go to this provider URI.
   */
  private static final Uri PASTE = Uri.parse("content://com.garnozo.agent.clipboard/paste");

  @Before
  public void startSession() throws Exception {
    TestApp.launch(TestApp.launchUrl("demo"));
    ThisApp.setClipboardText("secret text");
  }

  @Test
  public void pasteIntoAllowedPageGivesClipboardText() throws Exception {
    String page = TestApp.page("index.html");
    ThisApp.setPasteUrl(page);
    assertEquals("secret text", paste());
    assertReported(page, "false");
  }

  @Test
  public void pasteFromAnotherAppIntoProtectedPageGivesNothing() throws Exception {
    String page = TestApp.page("secret.html");
    ThisApp.setPasteUrl(page);
    // Another app's query arrives on a binder thread, which has no looper.
    FutureTask<String> paste = new FutureTask<>(ClipboardTest::paste);
    new Thread(paste).start();
    assertEquals("", paste.get());
    // The refusal toast is posted to the main looper, so the looper is idled before the toast is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error_pastingNotAllowed)));
    assertReported(page, "true");
  }

  @Test
  public void pastedStreamCarriesClipboardText() throws Exception {
    ThisApp.setPasteUrl(TestApp.page("index.html"));
    try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver()
        .openTypedAssetFileDescriptor(PASTE, "text/plain", null)) {
      // The stream route must give the same text as the cursor route, decoded as UTF-8.
      assertEquals("secret text", new String(fd.createInputStream().readAllBytes(), "UTF-8"));
    }
  }

  private static String paste() {
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PASTE, null, null, null, null)) {
      // Fails if the cursor has no row; the text is read from the first column.
      assertTrue(c.moveToFirst());
      return c.getString(0);
    }
  }

  /**
   * blocked is passed as the string "true" or "false", matched against the current session's key.
   */
  private static void assertReported(String page, String blocked) throws Exception {
    TestApp.awaitEvent("event", "paste", "url", page, "blocked", blocked,
        "sessionKey", ThisApp.getSession().getFullKey());
  }
}
