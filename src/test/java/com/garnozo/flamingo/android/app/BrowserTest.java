/*
 * Robolectric tests launch BrowserActivity through the normal policy launch, then call its
 * WebViewClient, download listener, action-bar views and dialogs directly. They check what the
 * demo and strict policies decide for navigation, sub-resources, branding, cookies, clipboard,
 * downloads, certificate errors, HTTP auth and restored state. Every test first calls open,
 * usually through openDemo, which fills the shared fields controller, browser, webView, client and
 * key. The other helpers read those fields, so they must not run before it. Results are read from
 * Robolectric shadows (toasts, last loaded URL, dialogs, started activities) and from events the
 * PolicyServer records, which awaitEvent matches against the session key.
 */
package com.garnozo.flamingo.android.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.garnozo.flamingo.android.R;
import com.garnozo.stub.PolicyServer;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

  /**
   * A host the demo policy refuses, as the first test asserts; some tests append a path to it.
   */
  private static final String BLOCKED = "http://blocked.example.net/";
  private ActivityController<BrowserActivity> controller;
  private BrowserActivity browser;
  private WebView webView;
  private WebViewClient client;
  /**
   * Full session key captured right after launch. awaitEvent and the cookie test compare against
   * it, so it no longer matches once a test replaces the session.
   */
  private String key;

  /** Launches the policy as LaunchActivity does and opens the browser it starts. */
  private void open(String launchUrl) throws Exception {
    // setup() takes the activity through create, start and resume, so the WebView and its client
    // exist before the fields below are read.
    controller = Robolectric.buildActivity(BrowserActivity.class, TestApp.launch(launchUrl)).setup();
    browser = controller.get();
    webView = TestApp.webView(browser);
    // Tests call the client's callbacks themselves instead of waiting for a real page load to
    // trigger them.
    client = shadowOf(webView).getWebViewClient();
    key = ThisApp.getSession().getFullKey();
  }

  private void openDemo() throws Exception {
    open(TestApp.launchUrl("demo"));
  }

  /**
   * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
   * the result is assigned.
   */
  @SuppressWarnings("unchecked")
  private <T extends View> T bar(int id) {
    return (T) browser.getActionBar().getCustomView().findViewById(id);
  }

  private void show(String page) throws Exception {
    // The loadUrl call records the URL on the shadow. The onPageFinished call below is what makes
    // the activity treat the page as loaded; the Reload label and the copy checks depend on that.
    webView.loadUrl(TestApp.page(page));
    client.onPageFinished(webView, TestApp.page(page));
  }

  private static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Idling the main looper runs the work the button click posted, so the handler's result is set
    // before the caller asserts on it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void awaitEvent(String event, String url, boolean blocked) throws Exception {
    // blocked is compared as the string "true" or "false", and the event must carry this test's
    // session key.
    TestApp.awaitEvent("event", event, "url", url, "blocked", String.valueOf(blocked), "sessionKey", key);
  }

  // Browsing under the policy

  @Test
  public void blockedNavigationIsRefusedToldOncePerHostAndLogged() throws Exception {
    openDemo();
    // true means the WebView must not navigate to the URL itself.
    assertTrue(client.shouldOverrideUrlLoading(webView, BLOCKED));
    assertEquals("blocked.example.net is not allowed.", ShadowToast.getTextOfLatestToast());
    // The second URL is on the same host and must not raise the toast count, so the refusal is
    // shown once per host.
    int toasts = ShadowToast.shownToastCount();
    assertTrue(client.shouldOverrideUrlLoading(webView, BLOCKED + "again"));
    assertEquals(toasts, ShadowToast.shownToastCount());
    // The last load is still the start page, so neither refused URL reached loadUrl.
    assertEquals(TestApp.page("index.html"), shadowOf(webView).getLastLoadedUrl());
    awaitEvent("blockedUrl", BLOCKED, true);
  }

  @Test
  public void allowedPageLoadsAndBlockedResourceIsEmpty() throws Exception {
    openDemo();
    assertFalse(client.shouldOverrideUrlLoading(webView, TestApp.page("secret.html")));
    // A blocked sub-resource gets a response whose stream is already at its end (read returns -1),
    // so the page receives an empty body.
    assertEquals(-1, client.shouldInterceptRequest(webView, BLOCKED + "pixel.png").getData().read());
    assertEquals("Content from blocked.example.net is not allowed.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void typedUrlLoads() throws Exception {
    openDemo();
    EditText url = bar(R.id.address_bar_url);
    url.setText(TestApp.page("secret.html"));
    // IME_ACTION_GO is the keyboard's Go key; the typed address must then be loaded.
    url.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals(TestApp.page("secret.html"), shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void actionButtonRefreshesWhenLoadedAndStopsWhileLoading() throws Exception {
    openDemo();
    List<String> calls = new ArrayList<>();
    // The WebView's provider is swapped for a proxy that logs each method name and then forwards
    // the call, so the test can see whether stopLoading reached it.
    Object provider = ReflectionHelpers.getField(webView, "mProvider");
    ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(
        provider.getClass().getClassLoader(), provider.getClass().getInterfaces(), (p, m, a) -> {
          calls.add(m.getName());
          return m.invoke(provider, a);
        }));
    Button action = bar(R.id.address_bar_action);
    show("index.html");
    assertEquals("Reload", action.getText().toString());
    action.performClick();
    assertEquals(1, shadowOf(webView).getReloadInvocations());

    // A page start puts the browser in loading state, which turns the action button into Stop.
    client.onPageStarted(webView, TestApp.page("secret.html"), null);
    assertEquals("Stop", action.getText().toString());
    action.performClick();
    assertTrue(calls.contains("stopLoading"));
    // The reload count is still 1, so the Stop click did not also reload.
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  // The policy's look

  @Test
  public void windowIsSecureAndBrandedWithPolicyColourAndLogo() throws Exception {
    openDemo();
    // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
    assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    View progress = browser.findViewById(R.id.progress_bar_container);
    // The cast assumes a plain ColorDrawable background and fails if another drawable type is
    // used.
    assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) progress.getBackground()).getColor());
    assertEquals(View.VISIBLE, bar(R.id.address_bar_logo).getVisibility());
  }

  // Session cookie

  @Test
  public void protectedHostGetsSessionCookie() throws Exception {
    openDemo();
    // The cookie is read for the https form of the page URL. The session key must appear in double
    // quotes in the cookie value.
    String cookie = CookieManager.getInstance().getCookie(TestApp.page("").replace("http:", "https:"));
    assertTrue(cookie, cookie.contains("X-POQ-Session-ID=\"" + key + "\""));
  }

  @Test
  public void replacingSessionInOpenBrowserSetsNewSessionCookie() throws Exception {
    openDemo();
    // A second PolicyServer gives the launch below another policy source while the demo session is
    // still open.
    PolicyServer other = PolicyServer.start(0, null);
    try {
      Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW,
          Uri.parse(other.getBaseUrl().replace("http://", "qpoq://") + "policies/demo/"))).setup();
      // The positive button of the replace-session dialog ends the old session and starts a new
      // one.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Hands the started browser intent to the browser that is already open, as the system does
      // for a running activity; the new cookie must be set on that path.
      controller.newIntent(TestApp.nextStartedActivity());
      String cookie = CookieManager.getInstance().getCookie(TestApp.page("").replace("http:", "https:"));
      // The null check makes a missing cookie fail the assertion with its message instead of
      // throwing NullPointerException.
      assertTrue(cookie, cookie != null && cookie.contains("X-POQ-Session-ID=\"" + ThisApp.getSession().getFullKey() + "\""));
    } finally {
      other.stop();
    }
  }

  // Copy

  @Test
  public void copyOnAllowedPageIsWrappedThenUnwrappedOnPause() throws Exception {
    openDemo();
    show("index.html");
    ClipboardManager clipboard = browser.getSystemService(ClipboardManager.class);
    // While an allowed page is showing, the clip is relabelled as wrapped and its real text is
    // kept in ThisApp's clipboard text.
    clipboard.setPrimaryClip(ClipData.newPlainText("note", "hello"));
    assertEquals(browser.getString(R.string.clipboard_wrapped_item_label),
        clipboard.getPrimaryClipDescription().getLabel());
    assertEquals("hello", ThisApp.getClipboardText().toString());

    // Pausing puts the plain text back on the system clipboard, so other apps only see it once the
    // browser leaves the foreground.
    controller.pause();
    assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void copyOnBlockedPageIsReplacedAndUserTold() throws Exception {
    openDemo();
    show("secret.html");
    ClipboardManager clipboard = browser.getSystemService(ClipboardManager.class);
    clipboard.setPrimaryClip(ClipData.newPlainText("note", "secret"));
    assertEquals(browser.getString(R.string.clipboard_blocked_item_label),
        clipboard.getPrimaryClipDescription().getLabel());
    // On a blocked page the copied text is replaced by an empty string, and a copy event with
    // blocked=true is logged for that page.
    assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("Copying from this page is not allowed.", ShadowToast.getTextOfLatestToast());
    awaitEvent("copy", TestApp.page("secret.html"), true);
  }

  // Downloads

  @Test
  public void pdfDownloadOpensViewerServedFromAssets() throws Exception {
    openDemo();
    String pdf = TestApp.page("doc.pdf");
    // Arguments follow DownloadListener: URL, user agent, content disposition, MIME type and
    // content length.
    shadowOf(webView).getDownloadListener().onDownloadStart(pdf, "UA", "", "application/pdf", 100);
    // Expected URL: the page base with pages/ swapped for the asset viewer path, plus the PDF URL
    // form-encoded, so ':' and '/' in the PDF address become %3A and %2F.
    String viewer = TestApp.page("").replace("pages/", "___garnozo_asset___/pdfjs/web/viewer.html?file=")
        + URLEncoder.encode(pdf, "UTF-8");
    assertEquals(viewer, shadowOf(webView).getLastLoadedUrl());
    // The viewer URL must be answered from bundled assets; the test checks that the HTML
    // references pdf.min.js.
    byte[] page = client.shouldInterceptRequest(webView, viewer).getData().readAllBytes();
    assertTrue(new String(page, UTF_8).contains("pdf.min.js"));
  }

  @Test
  public void otherDownloadFromProtectedPageIsRefused() throws Exception {
    openDemo();
    shadowOf(webView).getDownloadListener()
        .onDownloadStart(TestApp.page("secret.html"), "UA", "", "text/html", 10);
    assertEquals(browser.getString(R.string.error_savingNotAllowed), ShadowToast.getTextOfLatestToast());
    // No activity was started, so the file was not handed to another app.
    assertNull(shadowOf(browser).getNextStartedActivity());
  }

  // Certificate errors

  static final class Ssl extends SslErrorHandler {
    /**
     * Set to "proceed" or "cancel" by whichever call the client makes; stays null if the client
     * never answers.
     */
    String result;
    @Override public void proceed() { result = "proceed"; }
    @Override public void cancel() { result = "cancel"; }
  }

  /**
   * Both certificate tests use the same host, so a choice remembered for that host applies to the
   * second error. Validity dates are null.
   */
  private static SslError sslError() {
    return new SslError(SslError.SSL_UNTRUSTED,
        new SslCertificate("CN=www.example.com", "CN=issuer", (Date) null, (Date) null),
        "https://www.example.com/");
  }

  @Test
  public void certErrorProceedIsRememberedForHost() throws Exception {
    openDemo();
    Ssl first = new Ssl();
    client.onReceivedSslError(webView, first, sslError());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // In this dialog, Continue is the negative button.
    assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    click(dialog, AlertDialog.BUTTON_NEGATIVE);
    assertEquals("proceed", first.result);

    Ssl second = new Ssl();
    client.onReceivedSslError(webView, second, sslError());
    // The second error on the same host is accepted at once, and the latest dialog is still the
    // first one, so no new dialog appeared.
    assertEquals("proceed", second.result);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void strictPolicyCertErrorCanOnlyBeDismissed() throws Exception {
    // Launches the strict policy with the same poqsck query that LaunchTest uses for it.
    open(TestApp.launchUrl("strict") + "?poqsck=letmein");
    Ssl handler = new Ssl();
    client.onReceivedSslError(webView, handler, sslError());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Both the positive and negative buttons are hidden, so only the neutral button is left.
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    click(dialog, AlertDialog.BUTTON_NEUTRAL);
    assertEquals("cancel", handler.result);
    // The neutral button cancels the connection and also closes the dialog.
    assertFalse(dialog.isShowing());
  }

  // HTTP authentication

  static final class Auth extends HttpAuthHandler {
    String result;
    /**
     * Joins the two values so one assertion can check both.
     */
    @Override public void proceed(String user, String password) { result = user + ":" + password; }
    @Override public void cancel() { result = "cancel"; }
  }

  @Test
  public void authDialogSignsInOrCancels() throws Exception {
    openDemo();
    Auth login = new Auth();
    client.onReceivedHttpAuthRequest(webView, login, "www.example.com", "staff");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.auth_username)).setText("alice");
    ((EditText) dialog.findViewById(R.id.auth_password)).setText("s3cret");
    // The positive button passes the typed username and password to proceed.
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("alice:s3cret", login.result);

    Auth cancel = new Auth();
    client.onReceivedHttpAuthRequest(webView, cancel, "www.example.com", "staff");
    // The negative button cancels the request without credentials.
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals("cancel", cancel.result);
  }

  // Saved state

  @Test
  public void restoredBrowserKeepsItsSession() throws Exception {
    openDemo();
    // The saved state is sent through a Parcel, so it is really serialized rather than reused as
    // live objects. The session is cleared first, so it can only come back from the saved bundle.
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    ThisApp.setSession(null);
    Parcel parcel = Parcel.obtain();
    saved.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
    // Without this class loader, the activity's own Parcelable types in the bundle could not be
    // unmarshalled.
    restored.setClassLoader(BrowserActivity.class.getClassLoader());

    // An empty Intent carries no launch data, so everything has to come from the restored state.
    browser = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup(restored).get();
    webView = TestApp.webView(browser);
    // The activity must not finish or redirect, must restore the same key for itself and for
    // ThisApp, and must enforce the policy again.
    assertFalse(browser.isFinishing());
    assertNull(shadowOf(browser).getNextStartedActivity());
    assertEquals(key, browser.getSession().getFullKey());
    assertEquals(key, ThisApp.getSession().getFullKey());
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BLOCKED));
  }
}
