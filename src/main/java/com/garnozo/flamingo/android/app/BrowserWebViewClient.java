/*
 * Connects a WebView to the browser session: every navigation and subresource request is checked
 * against the session's PolicyChecker, cookies are added and the session is touched as pages and
 * resources load, and progress, URL, status and icon are pushed into PageState and the progress
 * views. Blocked URLs and certificate decisions are recorded on the session connection. HTTP auth
 * and SSL errors open dialogs whose button listeners are separate classes that reach back through
 * the browser and certDecisions fields. onPageStarted clears the blocked-resource flag,
 * shouldInterceptRequest sets it, and onPageFinished reads it to warn the user once per page.
 */
package com.garnozo.flamingo.android.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.common.Reflections;
import com.garnozo.common.Streams;
import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.model.crypto.PolicyChecker;
import com.garnozo.net.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class BrowserWebViewClient extends WebViewClient implements WebIconDatabase.IconListener {
  
  /**
   * Package-visible so CertProceedListener writes to the same logger.
   */
  static final Logger log = LoggerFactory.getLogger("Garnozo.WebViewClient");
  
  //track host certificate exceptions by the highest primary error allowed
  Bundle certDecisions = new Bundle();
  
  //keeps track of which hosts have been rejected by policy
  private Bundle seenHosts = new Bundle();
  
  //whether to notify the user of blocked resources when the page finishes
  private boolean blockedResourcesFound;
  
  private SslPreferences sslPreferences;
  private PageState pageState;
  private ProgressBar progressBar;
  private View progressContainer;
  /**
   * Package-visible so the dialog listeners can reach the session and connection through
   * webClient.browser.
   */
  BrowserActivity browser;
  
  
  public BrowserWebViewClient(BrowserActivity browser, SslPreferences sslPreferences, PageState pageState, ProgressBar progressBar, View progressContainer) {
    super();
    this.browser = browser;
    this.sslPreferences = sslPreferences;
    this.pageState = pageState;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
 }

  
  /**
   * Finds the host of the failing request in two stages: first a host() method on the object in
   * the handler's mLoadListener field, then a getUrl() method on the SslError, whose URL is cut
   * down to its host. Returns null when neither exists or when any reflection step throws.
   */
  private static String getSslErrorHost(SslErrorHandler handler, SslError error) {
    //this method goes to some serious lengths as the hostname is never provided
    //in the callback
    try {
      //the SslErrorHandler subclasses do not provide access to the url, so get the private
      //field mLoadListener
      Field[] fields = null;
      // The field may be declared on a superclass of the runtime handler class, so each level of
      // the hierarchy is searched until one declares it.
      for (Class<?> cls = handler.getClass(); cls != null; cls = cls.getSuperclass()) {
        fields = cls.getDeclaredFields();
        Field load = null;
        for (Field f : fields) {
          if (!f.isAccessible()) {
            f.setAccessible(true);
          }
          if (f.getName().equals("mLoadListener")) {
            load = f;
            break;
          }
        }
        if (load != null) {
          Object loader = load.get(handler);
          // A null from findMethod means the loader has no host method; the loop then stops
          // without searching further superclasses and falls through to the SslError route.
          Method hostMethod = Reflections.findMethod(loader.getClass(), "host");
          if (hostMethod != null) {
            return (String)hostMethod.invoke(loader);
          }
          //the field was found but has no host; fall back to the SslError
          break;
        }
      }
      //try getting the url using a String SslError.getUrl() method
      Method getUrlMethod = Reflections.findMethod(error.getClass(), "getUrl");
      if (getUrlMethod != null) {
        String url = (String)getUrlMethod.invoke(error);
        log.debug("ssl error url: " + url);
        if (url != null) {
          return UrlUtils.getHost(url);
        }
      }
      log.info("cannot find hostname in SslErrorHandler or SslError; returning null");
      return null;
    } catch (Exception e) {
      log.error("Error getting SSL host", e);
      return null;
    }
  }
  
  
  /** returns true if this host was not previously recorded as seen */
  private synchronized boolean markHostFirstSeen(String host) {
    // seenHosts is never cleared in this class, so each blocked host triggers its message at most
    // once for this client's lifetime. The method is synchronized because shouldInterceptRequest
    // runs off the UI thread while shouldOverrideUrlLoading runs on it.
    if (seenHosts.containsKey(host)) {
      return false;
    } else {
      seenHosts.putBoolean(host, true);
      return true;
    }
  }
  
  
  @Override
  public final void onLoadResource(WebView view, String url) {
    if (url != null && !url.startsWith("data:")) {
      log.debug("onLoadResource " + url);
    }
    // Every resource load, data: URLs included, adds cookies and counts as session activity; data:
    // URLs are only left out of the log.
    browser.addCookiesForUrl(url);
    browser.getSession().touch();
  }
  
  
  @Override
  public final void onPageFinished(WebView view, String url) {
    log.debug("onPageFinished " + url);
    browser.getSession().touch();
    sslPreferences.clearSslPreferences();
    // Set by shouldInterceptRequest during this load and cleared in onPageStarted, so the warning
    // appears once for each page that had at least one blocked resource.
    if (blockedResourcesFound) {
      log.error("Notifying user of blocked resources in page");
      browser.showMessage(browser.getString(R.string.error_pageHasBlockedResources));
    }
    progressBar.setProgress(100);
    progressContainer.setVisibility(View.GONE);
    // PageState and the paste URL receive the converted page URL, not the raw URL that WebView
    // reports.
    String baseUrl = BrowserActivity.toPageUrl(url);
    pageState.setUrl(baseUrl);
    pageState.setStatus(PageStatus.LOADED);
    ThisApp.setPasteUrl(baseUrl);
  }
  
  
  @Override
  public final void onPageStarted(WebView view, String url, Bitmap icon) {
    String baseUrl = BrowserActivity.toPageUrl(url);
    log.debug("onPageStarted " + url + (url.equals(baseUrl) ? "" : " (" + baseUrl + ")"));
    browser.addCookiesForUrl(url);
    browser.getSession().touch();
    // Cleared here so blocked resources from the previous page do not trigger a warning for this
    // one.
    blockedResourcesFound = false;
    progressBar.setProgress(0);
    progressContainer.setVisibility(View.VISIBLE);
    pageState.setUrl(baseUrl);
    pageState.setStatus(PageStatus.LOADING);
    pageState.setIcon(icon);
    // With no icon supplied, the icon database is asked and answers through onReceivedIcon, which
    // updates PageState.
    if (icon == null) {
      WebIconDatabase.getInstance().requestIconForPageUrl(baseUrl, this);
    }
    ThisApp.setPasteUrl(baseUrl);
  }
  
  
  @Override
  public final void onReceivedError(WebView view, int errorCode, String message, String failedUrl) {
    log.error("WebView error: [" + errorCode + "] " + message + " (" + failedUrl + ")");
  }
  
  
  @Override
  public final void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
    String[] pair = view.getHttpAuthUsernamePassword(host, realm);
    // Saved credentials are reused silently only when the handler allows it; otherwise the user is
    // prompted even if a pair is stored.
    if (pair != null && handler.useHttpAuthUsernamePassword()) {
      handler.proceed(pair[0], pair[1]);
      return;
    }
    
    log.error("server requesting auth: " + host + " (realm=" + realm + ")");
    LayoutInflater layoutInflater = LayoutInflater.from(browser);
    // The inflated view is handed to AuthLoginListener, which reads the typed username and
    // password from it when OK is pressed.
    final View dialogView = layoutInflater.inflate(R.layout.username_password, null);
    new AlertDialog.Builder(browser)
            .setTitle(R.string.auth_title)
            .setMessage(browser.getString(R.string.auth_message, host, realm))
            .setView(dialogView)
            .setPositiveButton(R.string.ok_button, new AuthLoginListener(this, dialogView, view, host, realm, handler))
            .setNegativeButton(R.string.cancel_button, new CancelAuthListener(this, handler))
            .create().show();
  }

  
  @Override
  public final void onReceivedIcon(String url, Bitmap icon) {
    pageState.setIcon(icon);
  }
  
  
  @Override
  public final void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    log.error("ssl error: " + error);
    SslCertificate cert = error.getCertificate();
    SslCertificate.DName issuedTo = cert.getIssuedTo();
    // certHost is the certificate's common name and is what the connection records, while host
    // comes from the request and keys certDecisions, so the two can differ.
    final String certHost = issuedTo.getCName();
    int primaryError = error.getPrimaryError();
    final String host = getSslErrorHost(handler, error);
    
    log.error("ssl error host: " + host);
    
    // A null host skips the cache, so the user is asked every time for that request.
    if (host != null) {
      //check to see if the user has previously chosen to allow errors for this host
      if (certDecisions.containsKey(host)) {
        int previousError = certDecisions.getInt(host);
        // An earlier acceptance covers any error whose primary code is not higher: after accepting
        // with primary error 3, a later error with primary 2 or 3 proceeds silently, while 4
        // prompts again.
        if (previousError >= primaryError) {
          log.error("user has already chosen to allow bad certs for host " + host);
          handler.proceed();
          return;
        }
      }
    }
    
    //we're going to present the user with this error
    StringBuilder errDesc = new StringBuilder();
    boolean addedErrorType = false;
    errDesc.append(browser.getString(R.string.cert_error_description)).append("\n\n");
    // Every index from 0 to 9 is tested; only the five constants in the switch add a bullet line,
    // and any other set index is ignored.
    for (int i = 0; i < 10; i++) {
      if (error.hasError(i)) {
        switch (i) {
          case SslError.SSL_NOTYETVALID:
            errDesc.append("- ").append(browser.getString(R.string.cert_error_type_notyetvalid)).append('\n');
            addedErrorType = true;
            break;
          case SslError.SSL_EXPIRED:
            errDesc.append("- ").append(browser.getString(R.string.cert_error_type_expired)).append('\n');
            addedErrorType = true;
            break;
          case SslError.SSL_IDMISMATCH:
            errDesc.append("- ").append(browser.getString(R.string.cert_error_type_idmismatch)).append('\n');
            addedErrorType = true;
            break;
          case SslError.SSL_UNTRUSTED:
            errDesc.append("- ").append(browser.getString(R.string.cert_error_type_untrusted)).append('\n');
            addedErrorType = true;
            break;
          case SslError.SSL_DATE_INVALID:
            errDesc.append("- ").append(browser.getString(R.string.cert_error_type_date_invalid)).append('\n');
            addedErrorType = true;
            break;
        }
      }
    }
    // If none of the known types matched, the header and its blank lines are discarded and only
    // the generic message is shown.
    if (!addedErrorType) {
      //no known error type; just output a generic message
      errDesc = new StringBuilder();
      errDesc.append(browser.getString(R.string.cert_error_description_noreasons));
    }
    
    
    AlertDialog.Builder builder = new AlertDialog.Builder(browser);
    builder.setTitle(R.string.cert_error_title);
    // Here the positive button cancels and the negative button proceeds; CertProceedListener
    // stores the primary error so that later errors which are not worse skip the prompt.
    if (!browser.getSession().getPolicy().isStrict()) {
      builder.setMessage(errDesc.toString());
      builder.setPositiveButton(R.string.cert_error_response_cancel, new CertCancelListener(this, certHost, handler));
      builder.setNegativeButton(R.string.cert_error_response_proceed, new CertProceedListener(this, certHost, host, primaryError, handler));
    } else {
      //the policy does not let the user proceed past certificate errors
      errDesc.append("\n").append(browser.getString(R.string.cert_error_not_allowed));
      builder.setMessage(errDesc.toString());
      builder.setNeutralButton(R.string.ok_button, new CertDismissListener(this, handler));
      // In strict mode the rejection is recorded as soon as the dialog is built, because the only
      // button merely dismisses and cancels.
      browser.getSession().getConnection().recordRejectedCert(certHost);
    }
    builder.show();
  }
  
  
  @Override
  public final android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    // Returning null lets WebView fetch the resource itself; schemes other than HTTP(S) never
    // reach the policy check here.
    if (url == null || (!url.startsWith("http:") && !url.startsWith("https:"))) {
      //only HTTP(S) requests are handled here
      return null;
    }
    
    log.debug("shouldInterceptRequest " + url);
    PolicyChecker policy = browser.getSession().getPolicy();
    String host = UrlUtils.getHost(url);
    
    if (!policy.isAllowed(url)) {
      //this is an invalid or non-allowed url
      log.error("blocking resource: " + url);
      browser.getSession().getConnection().recordBlockedUrl(url);
      blockedResourcesFound = true;
      // Only the first blocked URL of a host shows a message; later ones on that host are recorded
      // silently.
      if (markHostFirstSeen(host)) {
        browser.showMessage(browser.getString(R.string.error_hostNotAllowed_embedded, host));
      }
      // A blocked resource gets an empty HTML response instead of a network fetch, so the page
      // keeps loading without it.
      return new android.webkit.WebResourceResponse("text/html", "UTF-8", Streams.empty());
    }
    
    
    URL urlobj;
    try {
      urlobj = new URL(url);
    } catch (MalformedURLException e) {
      log.warn("error parsing url to intercept: " + url, e);
      return null;
    }
    
    // Policy is checked first, so asset URLs must also pass isAllowed to be served.
    if (BrowserActivity.isAssetUrl(urlobj)) {
      //serve asset URLs from the app's assets
      String assetPath = BrowserActivity.getAssetPath(urlobj);
      try {
        InputStream in = this.browser.getAssets().open(assetPath);
        String mimeType = URLConnection.guessContentTypeFromName(assetPath);
        // A name such as page.html gets text/html, and names whose type cannot be guessed fall
        // back to text/html as well.
        return new android.webkit.WebResourceResponse(mimeType != null ? mimeType : "text/html", "UTF-8", in);
      } catch (IOException e) {
        log.warn("error opening asset " + assetPath, e);
        // A missing asset returns null, leaving WebView to load the URL itself.
        return null;
      }
    }
    
    //before KitKat, cookies are added manually for intercepted requests
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      browser.addCookiesForUrl(url);
    }
    // Only allowed, non-asset HTTP(S) resources reach this point; they are recorded and then
    // loaded by WebView as usual.
    browser.getSession().getConnection().recordAllowedUrl(url);
    return null;
  }
  
  
  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    PolicyChecker policy = browser.getSession().getPolicy();
    
    // These URLs skip both the logout and the policy checks and always load in place.
    if (url == null || url.startsWith("data:") || url.equals("about:blank") || BrowserActivity.isAssetUrlString(url)) {
      return false;
    }
    
    log.debug("shouldOverrideUrlLoading " + url);
    // The logout check comes before isAllowed, so a logout URL ends the session even if policy
    // allows it. Returning true stops WebView's own handling because the URL was already loaded
    // explicitly.
    if (policy.isLogoutUrl(url)) {
      log.warn("hit logout url: " + url);
      view.loadUrl(url);
      log.error("Notifying user of session end due to logout URL");
      browser.postUiUpdate();
      browser.getSessionManager().exitSession(ExitReason.LOGOUT_URL);
      return true;
    } else if (policy.isAllowed(url)) {
      log.debug("allowing page: " + url);
      browser.addCookiesForUrl(url);
      return false;
    } else {
      log.error("blocking page: " + url);
      // Blocked navigations are recorded and suppressed by returning true, and the host message
      // follows the same once-per-host rule as blocked resources.
      browser.getSession().getConnection().recordBlockedUrl(url);
      String host = UrlUtils.getHost(url);
      if (markHostFirstSeen(host)) {
        browser.showMessage(browser.getString(R.string.error_hostNotAllowed_navigation, host));
      }
      return true;
    }
  }
  
  
}
