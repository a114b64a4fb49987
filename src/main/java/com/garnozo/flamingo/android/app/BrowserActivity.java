/*
 * An Android activity that hosts a WebView for a policy-controlled browsing session. On create or
 * on a new intent it finds or restores the session, sends the user to the welcome screen when none
 * is live, and otherwise styles the action bar and window from the session policy, sets session
 * cookies, configures the WebView and loads the target URL. While resumed it runs a timeout
 * checker thread and watches the clipboard, wrapping allowed copies behind a content URI and
 * blanking forbidden ones. Copies and downloads are reported through the session connection.
 * finish() is overridden to go through exitSession, which runs once, drops the session, clears all
 * browsing data and then really finishes.
 */
package com.garnozo.flamingo.android.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.common.Codec;
import com.garnozo.util.BitmapUtils;
import com.garnozo.util.ColorUtils;
import com.garnozo.util.LoggerCache;
import com.garnozo.net.UrlUtils;
import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.model.HostRule;
import com.garnozo.flamingo.model.crypto.PolicyChecker;
import com.garnozo.flamingo.session.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class BrowserActivity extends Activity
	implements ClipboardManager.OnPrimaryClipChangedListener,
			DownloadListener,
			ToolbarActionListener
{
	final static Logger LOG;

	static {
		// The factory must be initialized with the cache before getLogger is called, so these two
		// steps stay in this order.
		LoggerFactory.initialize(LoggerCache.getInstance());
		LOG = LoggerFactory.getLogger("Garnozo.Browser");
	}

	private static URL buildAssetUrl(URL baseUrl, String assetPath) {
		String path = "/___garnozo_asset___/" +
				(assetPath.startsWith("/") ? assetPath.substring(1) : assetPath);
		try {
			return new URL(baseUrl, path);
		} catch (MalformedURLException e) {
			LOG.error("error getting asset URL", e);
			return null;
		}
	}

	/**
	 * Handed to the address bar; the action bar background itself uses the policy color instead.
	 */
	private final static int TOOLBAR_COLOR = Color.rgb(0, 0x99, 0);

	/**
	 * Null until handleIntent resolves a session, and stays null when none is found.
	 */
	Session session;
	private GarnozoWebView webView;
	private BrowserWebViewClient webViewClient;
	private ChromeClient chromeClient;
	private ProgressBar progressBar;
	private View progressContainer;
	private AddressBar addressBar;
	SessionManager sessionManager;
	private TimeoutChecker timeoutChecker;
	/**
	 * Guards the one-time WebView and action bar setup in handleIntent; clearBrowsingData resets
	 * it, so a new session runs the setup again.
	 */
	private boolean initialized = false;
	/**
	 * stateLock and exited together make exitSession a check-and-set that runs its body only for
	 * the first caller, whatever thread it is on.
	 */
	private final Object stateLock = new Object();
	private volatile boolean exited = false;
	/**
	 * Host rule names or hosts that already received the session cookie; cleared whenever cookies
	 * are removed so they are added again.
	 */
	private Set<String> visitedDomains = new HashSet<String>();
	/**
	 * Time in ms of the last clipboard change handled, used to report at most one copy per second.
	 */
	private long lastClipboardEventTime = 0;
	/**
	 * Both labels come from resources in onCreate and mark clips this activity wrote itself, so
	 * their change events can be told apart from user copies.
	 */
	private String blockedClipLabel;
	private String wrappedClipLabel;

	/**
	 * Only the path prefix is checked; any host counts.
	 */
	protected static boolean isAssetUrl(URL url) {
		String path = url.getPath();
		return (path != null && path.startsWith("/___garnozo_asset___/"));
	}

	/**
	 * Example: a path of /___garnozo_asset___/pdfjs/web/viewer.html yields
	 * "pdfjs/web/viewer.html". Throws for any URL without the prefix.
	 */
	protected static String getAssetPath(URL url) {
		String path = url.getPath();
		if (path != null && path.startsWith("/___garnozo_asset___/")) {
			return path.substring("/___garnozo_asset___/".length());
		} else {
			throw new RuntimeException("not an asset URL: " + url.toString());
		}
	}

	/**
	 * Maps the built-in PDF viewer URL back to the document URL held in its "file" parameter, so
	 * callers such as getCurrentUrl see the PDF rather than the viewer. Null gives null;
	 * unparsable, non-asset and other asset URLs come back unchanged, as does a viewer URL lacking
	 * "file".
	 */
	protected static String toPageUrl(String url) {
		if (url == null) {
			return null;
		}

		URL urlObj;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			LOG.error("error parsing current url: " + url, e);
			return url;
		}

		if (!isAssetUrl(urlObj)) {
			return url;
		}

		String path = urlObj.getPath();
		LOG.debug("asset url path: " + path);
        if (path != null && path.equals("/___garnozo_asset___/pdfjs/web/viewer.html")) {
			String fileParam = UrlUtils.getQueryParam(url, "file");
			return fileParam != null ? fileParam : url;
		}

		return url;
	}

	protected static boolean isAssetUrlString(String url) {
		boolean isAssetUrl;
		try {
			URL u = new URL(url);
			isAssetUrl = isAssetUrl(u);
		} catch (MalformedURLException ex) {
			isAssetUrl = false;
		}
		return isAssetUrl;
	}

	private void addCookiesForDomain(String domain) {
        if (domain != null && !domain.equals("*")) {
            if (visitedDomains.contains(domain)) {
                return;
            } else {
                visitedDomains.add(domain);
            }

            if (domain.startsWith("*")) {
                domain = domain.substring(1);
            }

            // CookieManager needs a concrete host URL, so a dot-prefixed domain gets "www" in
            // front while the Domain attribute keeps the leading dot.
            String url = domain.startsWith(".") ? "www" + domain : domain;
			StringBuilder cookieStr = new StringBuilder();
			cookieStr.append("X-POQ-Session-ID=\"").
                    append(session.getFullKey()).
                    append("\"; Path=/;");
			// Secure is added only when the policy's sendsSessionKey is false.
			if (!session.getPolicy().sendsSessionKey()) {
				cookieStr.append(" Secure;");
			}
			cookieStr.append(" HttpOnly; Domain=").append(domain);
			url = "https://" + url + "/";
			LOG.info("adding cookie for " + domain);
			CookieManager.getInstance().setCookie(url, cookieStr.toString());
		}
	}

	/**
	 * Only http and https URLs are considered, and a cookie is set only for hosts the policy lists
	 * as allowed and protected.
	 */
	protected final void addCookiesForUrl(String urlString) {
		if (urlString == null ||
			(!urlString.startsWith("http:") && !urlString.startsWith("https:")))
		{
			return;
		}
		// The exact host is passed on, so dedup in addCookiesForDomain is per host name here,
		// unlike the rule names used during setup.
		String host = UrlUtils.getHost(urlString);
		HostRule hostRule = session.getPolicy().findHostRule(host);
		if (hostRule.isAllowed() && hostRule.isProtected()) {
			addCookiesForDomain(host);
		}
	}

	private void clearBrowsingData() {
        // Resetting this makes the next handleIntent rebuild the WebView settings, clients and
        // cookies.
        initialized = false;
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
		webView.clearSslPreferences();

		CookieManager.getInstance().removeAllCookie();
		// Cleared together with the cookies so addCookiesForDomain will set them again.
		visitedDomains.clear();
		WebStorage.getInstance().deleteAllData();
		WebViewDatabase dbase = WebViewDatabase.getInstance(this);
		WebIconDatabase.getInstance().removeAllIcons();
		dbase.clearFormData();
		dbase.clearHttpAuthUsernamePassword();
		dbase.clearUsernamePassword();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.info("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		// The WebView is created in code and inserted into the layout frame rather than inflated.
		webView = new GarnozoWebView(this);
		webView.setLongClickable(true);
        FrameLayout webviewFrame = findViewById(R.id.webview_frame);
        webviewFrame.addView(webView);
        // Created before handleIntent, which sets cookies during setup.
        CookieSyncManager.createInstance(this);

		progressBar = findViewById(R.id.progress_bar);
		progressContainer = findViewById(R.id.progress_bar_container);
		
		sessionManager = new SessionManager(this);

		// open the icon database in the app's private icons directory
	    WebIconDatabase iconDbase = WebIconDatabase.getInstance();
	    iconDbase.open( getDir("icons", MODE_PRIVATE).getPath() );

		// Read before onResume registers the clipboard listener that compares against them.
		blockedClipLabel = getString(R.string.clipboard_blocked_item_label);
		wrappedClipLabel = getString(R.string.clipboard_wrapped_item_label);

		Intent intent = getIntent(); 
		handleIntent(intent, savedInstanceState);
	}

	/**
	 * The session is taken from the app first, then from the saved bundle (and stored back into
	 * the app); one whose checkTimeouts returns true is discarded. With no session the welcome
	 * screen starts and finish() runs, which goes through exitSession with a null session. Any
	 * Throwable shows the fatal error screen and finishes the same way.
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		try {
			LOG.info("onIntent: " + intent + " extras: " + intent.getExtras());

			session = ThisApp.getSession();
			if (session == null) {
				LOG.debug("app doesn't have a session in memory");
				if (savedInstanceState != null) {
					session = (Session)savedInstanceState.getSerializable("session");
					ThisApp.setSession(session);
				}
				if (session == null) {
					LOG.debug("app doesn't have a serialized session");
				}
			}
			if (session != null && session.checkTimeouts()) {
				LOG.debug("found session, but it was already terminated");
				session = null;
			}

			if (session == null) {
				LOG.debug("no session; showing the welcome screen");
				startActivity(new Intent(this, WelcomeActivity.class));
				finish(); // IMPORTANT:  do this last!
				return;
			}
			LOG.debug("session id: " + session.getUnsignedKey());

			// A new session clears all browsing data (which also forces setup below) and loads the
			// session's target URL; otherwise saved WebView state is restored and an optional
			// "targetUrl" extra is loaded.
			boolean newSession = intent.getBooleanExtra("newSession", false);
			LOG.debug("new session? " + newSession);

			String targetUrl = null;
			if (newSession) {
				clearBrowsingData();
				targetUrl = session.getTargetUrl();
			} else {
				if (savedInstanceState != null) {
					webView.restoreState(savedInstanceState);
				}
				if (intent.hasExtra("targetUrl")) {
					LOG.debug("intent specified a targetUrl");
					targetUrl = intent.getStringExtra("targetUrl");
				}
			}

			if (!initialized) {
				LOG.debug("initializing web view");

				PolicyChecker policy = session.getPolicy();

                // The policy color drives the action bar, progress container and logo tint; the
                // divider is shifted by -0.2 for a dark color and +0.2 for a light one.
                int policyColor = ColorUtils.parseColor(policy.getPolicyColor());
                boolean policyColorDark = ColorUtils.isDark(policyColor);
                int dividerColor = ColorUtils.adjustBrightness(policyColor, policyColorDark ? -.2f : 0.2f);
                LOG.debug("action bar colors: " + ColorUtils.toHex(policyColor) + ", " + ColorUtils.toHex(dividerColor));

                ActionBar actionBar = getActionBar();
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

				LayoutInflater inflater = (LayoutInflater)
						getSystemService(LAYOUT_INFLATER_SERVICE);
				addressBar = new AddressBar(
						inflater.inflate(R.layout.address_bar, null),
						TOOLBAR_COLOR,
						this);
				actionBar.setCustomView(addressBar.getView(),
						new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
								ActionBar.LayoutParams.MATCH_PARENT));

				// Built after the address bar, which it receives.
				chromeClient = new ChromeClient(this, addressBar, progressBar);

				// toolbar logo from the policy, tinted with the policy color
				byte[] toolbarLogoBytes = policy.getToolbarLogo();
				if (toolbarLogoBytes != null) {
					Bitmap img = BitmapFactory.decodeByteArray(
							toolbarLogoBytes, 0, toolbarLogoBytes.length);
					img = BitmapUtils.replaceColor(img, policyColor);
					LOG.debug("toolbar logo: " + img.getWidth() + "x" + img.getHeight());
					addressBar.setLogo(img);
				}

                actionBar.setBackgroundDrawable(new ColorDrawable(policyColor));
                findViewById(R.id.action_bar_divider).setBackgroundColor(dividerColor);

				progressContainer.setBackgroundColor(policyColor);

                if (!policy.allowsPrintScreen()) {
                    // prevent screenshots
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
                }

				// Cookies go only to hosts that are both allowed and protected, matching the
				// rule in addCookiesForUrl.
				for (HostRule s : policy.getHostRules()) {
					if (s.isAllowed() && s.isProtected()) {
						addCookiesForDomain(s.getName());
					}
				}

                // Setup the WebView 
				WebSettings wset = webView.getSettings();
                // File access, saved form data and passwords, multiple windows and script-opened
                // windows are all turned off; plugins follow the policy.
                wset.setAllowFileAccess(false);
                wset.setBuiltInZoomControls(true);
                wset.setDisplayZoomControls(false);
                wset.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                wset.setJavaScriptEnabled(true);
                wset.setJavaScriptCanOpenWindowsAutomatically(false);
                wset.setDomStorageEnabled(true);
				wset.setPluginState(
                        session.getPolicy().allowsBrowserPlugins() ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
                wset.setSaveFormData(false);
                wset.setSavePassword(false);
                wset.setSupportMultipleWindows(false);
                wset.setSupportZoom(true);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webViewClient = new BrowserWebViewClient(this, webView, addressBar, progressBar, progressContainer);
				webView.setWebViewClient(webViewClient);
				webView.setWebChromeClient(chromeClient);
				// Exposes the interface to page JavaScript under this name; registered before any
				// page is loaded.
				webView.addJavascriptInterface(
						new ProtectJsInterface(this, this),
						"__GarnozoProtectOnQ");
				// Routes downloads to onDownloadStart.
				webView.setDownloadListener(this);

				// Set only after every setup step succeeded; an exception leaves it false so setup
				// is retried.
				initialized = true;
			}

			// Without a target URL nothing is loaded, leaving any restored page in place.
			if (targetUrl != null) {
				LOG.debug("loading target url: " + targetUrl);
				webView.loadUrl(targetUrl);
			}
		} catch (Throwable t) {
			String message = t.toString();
			LOG.error("Unexpected error initializing browser", t);
			FatalErrorActivity.showFatalError(this, false, message);
			finish();
		}
	}

	// Ends the session if it has timed out; returns whether it did.
	boolean checkSessionTimeouts() {
		// Absolute expiry is checked before inactivity, so a session that is both expired and idle
		// exits as SESSION_TIMEOUT.
		boolean timedOut = true;
		if (session.isExpired()) {
			sessionManager.exitSession(ExitReason.SESSION_TIMEOUT);
		} else if (session.isInactive()) {
			sessionManager.exitSession(ExitReason.IDLE_TIMEOUT);
		} else {
			timedOut = false;
		}
		return timedOut;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the action bar menu
		getMenuInflater().inflate(R.menu.browser, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first; at its start it falls to default handling, which ends
		// in finish() and so in exitSession.
		boolean rv = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			LOG.debug("user pressed search button");
			addressBar.focusSearch();
		} else {
			rv = super.onKeyDown(keyCode, event);
		}
		
		return rv;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LOG.debug("onNewIntent");
		super.onNewIntent(intent);
		// Passing null state means no WebView restore; the session lookup still runs again.
		handleIntent(intent, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LOG.info("onConfigurationChanged");
		// addressBar is null until handleIntent's setup has run.
		if (addressBar != null) {
			addressBar.refresh();
		}
	}

	/**
	 * Both helpers post to the UI thread so they can be called from background threads.
	 */
	protected final void postUiUpdate() {
		runOnUiThread(new UiUpdateTask(this));
	}

	protected final void showMessage(String message) {
		runOnUiThread(new ShowMessageTask(this, message));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv;

		switch (item.getItemId()) {
			case R.id.forward_menu_id:
				rv = true;
				// Forward does nothing when there is no forward history, but the item is still
				// consumed.
				if (webView.canGoForward()) {
					webView.goForward();
				}
				break;
			case R.id.find_in_page_id:
				rv = true;
				webView.showFindDialog(null, true);
				break;
			case R.id.about_menu_id:
				rv = true;
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.about_title);
				dialog.setMessage(getString(R.string.about_message,
						AppVersion.getVersionName(this)));
				dialog.setNeutralButton(R.string.ok_button, null);
				dialog.show();
				break;
			case R.id.end_session_menu_id:
				rv = true;
				// Ends the session through SessionManager with USER_INITIATED.
				sessionManager.exitSession(ExitReason.USER_INITIATED);
				break;
			default:
				rv = super.onOptionsItemSelected(item);
				break;
		}

		return rv;
	}

	@Override
	protected void onPause() {
		LOG.info("onPause");
		if (timeoutChecker != null) {
			LOG.info("stopping timeout checker");
			timeoutChecker.cancel();
			timeoutChecker = null;
		}
		LOG.info("stopping clipboard watcher");
		ClipboardManager clipboard =
				(ClipboardManager)(getSystemService(CLIPBOARD_SERVICE));
		clipboard.removePrimaryClipChangedListener(this);
		CharSequence clipData = ThisApp.getClipboardText();
		if (clipData == null) {
			LOG.info("no wrapped clipboard data to unwrap");
		} else {
			LOG.info("unwrapping clipboard data");
			clipboard = (ClipboardManager)(getSystemService(CLIPBOARD_SERVICE));
			clipboard.setPrimaryClip(
					ClipData.newPlainText("Clipboard", clipData));
		}
		super.onPause();
	}

	@Override
	public void onPrimaryClipChanged() {
		LOG.info("onPrimaryClipChanged");
		ClipboardManager clipMgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		if (clipMgr.hasPrimaryClip()) {
			CharSequence clipLabel =
					clipMgr.hasPrimaryClip()
							? clipMgr.getPrimaryClipDescription().getLabel()
							: null;
			if (clipLabel != null && clipLabel.equals(blockedClipLabel)) {
				LOG.info("ignoring clipboard change event for our clipboard blocking");
			} else {
				clipLabel =
						clipMgr.hasPrimaryClip()
								? clipMgr.getPrimaryClipDescription().getLabel()
								: null;
				if (clipLabel != null && clipLabel.equals(wrappedClipLabel)) {
					LOG.info("ignoring clipboard change event for our clipboard wrapping");
				} else {
					boolean clipboardBlocked = false;
					String url = getCurrentUrl();
					if (session.getPolicy().isCopyAllowed(url)) {
						    LOG.info("allowing copy");
							wrapClipboard();
					} else {
						    clipboardBlocked = true;
							LOG.debug("blocking copy (overwriting clipboard)");
							clipMgr.setPrimaryClip(ClipData.newPlainText(blockedClipLabel, ""));
                            ThisApp.setClipboardText(null);
	                }
					// The timestamp is updated on every event, even dropped ones. Example: events
					// at 0, 600 and 1200 ms after a quiet period report only the first, since each
					// later gap is 600 ms.
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastClipboardEventTime > 1000) {
						// Only report one copy event per second.
						if (clipboardBlocked) {
							Toast.makeText(this, R.string.error_copyingNotAllowed,
								Toast.LENGTH_SHORT).show();
						}
						session.getConnection().reportCopy(url, clipboardBlocked);
					} else {
						LOG.info("dropping copy event; last one was < 1 second ago");
					}
					lastClipboardEventTime = currentTime;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		LOG.info("onResume");

		LOG.info("starting timeout checker");
		timeoutChecker = new TimeoutChecker(this);
		(new Thread(timeoutChecker, "timeoutChecker")).start();

		LOG.info("starting clipboard watcher");
		wrapClipboard();
		ClipboardManager clipboard =
				(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboard.addPrimaryClipChangedListener(this);

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LOG.info("onSaveInstanceState");
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		if (!session.checkTimeouts()) {
			outState.putSerializable("session", session);
		}
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		LOG.info("onWindowAttributesChanged");
		if (addressBar != null) {
			addressBar.refresh();
		}
	}

	/**
	 * Null when the WebView has no URL.
	 */
	protected final String getCurrentUrl() {
		return toPageUrl(webView.getUrl());
	}

	protected final Session getSession() {
		return session;
	}

	protected final SessionManager getSessionManager() {
		return sessionManager;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				Uri result = null;
				if (data != null && resultCode == Activity.RESULT_OK) {
					result = data.getData();
				}
				chromeClient.onFileResult(result);
				break;
		}
	}

	@Override
	public void onToolbarAction(AddressBarEvent event, AddressBar bar) {
		switch (event) {
			case URL_TYPED:
				String url = bar.getText().trim();
				LOG.debug("user typed url: '" + url + "'");
				if (!webViewClient.shouldOverrideUrlLoading(webView, url)) {
					webView.loadUrl(url);
				}
				break;
			case CANCEL_REQUESTED:
				LOG.debug("user stopped page loading");
				webView.stopLoading();
				break;
			case REFRESH_REQUESTED:
				LOG.debug("user requested refresh");
				webView.reload();
				break;
		}

		// return focus to the web view
		webView.requestFocus();
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String
			contentDisposition, String mimetype, long contentLength) {
		LOG.debug("onDownloadStart: url=" + url + ", mimeType=" + mimetype);

		if (mimetype != null &&
				(mimetype.equals("application/pdf") ||
						mimetype.equals("application/x-pdf")))
		{
			// short-circuit this if it's from a user click in the pdf viewer
			if (url.endsWith("#pdfjs.action=download")) {
				LOG.debug("user requested download of PDF; not launching PDF viewer");
			} else {
				try {
					LOG.debug("launching PDF viewer for " + url);
					URL pdfViewerUrl = new URL(url);
					pdfViewerUrl = buildAssetUrl(pdfViewerUrl, "pdfjs/web/viewer.html");
					String encodedUrl = Codec.encode(url);
					String viewerUrlStr = pdfViewerUrl.toString() + "?file=" + encodedUrl;
					webView.loadUrl(viewerUrlStr);
					return;
				} catch (MalformedURLException mue) {
					LOG.debug("couldn't parse pdf url: " + url, mue);
				}
			}
		}

		// Every download that is not shown in the viewer is reported, with the blocked flag set
		// when the policy does not allow it.
		boolean downloadAllowed = true;
		if (session.getPolicy().isDownloadAllowed(url)) {
			// Allowed downloads are handed to another app as a browsable VIEW intent in a new
			// task; when none can handle it a dialog is shown.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				LOG.debug("could not find activity for mime type " + mimetype);
				new AlertDialog.Builder(this)
						.setTitle(R.string.error_download_activityNotFound_title)
						.setMessage(R.string.error_download_activityNotFound_message)
						.setNeutralButton(R.string.ok_button, null)
						.show();
			}
		} else {
			downloadAllowed = false;
			LOG.debug("Notifying user of blocked URL saving");
			Toast.makeText(this, R.string.error_savingNotAllowed, Toast.LENGTH_SHORT)
				.show();
		}

		session.getConnection().reportDownload(url, !downloadAllowed);
	}

	@Override
	public void finish() {
        LOG.info("finish");
		exitSession(ExitReason.OS_INITIATED);
	}

	/**
	 * Only the first call does anything. Timeout reasons show the timeout screen with the landing
	 * URL; other reasons except OS_INITIATED open a non-empty landing URL externally. Then the app
	 * session is cleared and invalidated, browsing data is wiped, and the activity finishes.
	 */
	protected final void exitSession(ExitReason reason) {
		boolean alreadyExited;
        synchronized (stateLock) {
            if (!exited) {
                exited = true;
                alreadyExited = false;
            } else {
                alreadyExited = true;
            }
        }

        if (alreadyExited) {
            LOG.debug("exit (" + reason.name() + ") (ignored because already exited)");
            return;
        }
		LOG.debug("exit (" + reason.name() + ")");

        // session is null when handleIntent found none.
        String landingUrl = session == null ? null :
                session.getPolicy().getBeforeLogoutUrl();
		if (reason == ExitReason.IDLE_TIMEOUT ||
				reason == ExitReason.SESSION_TIMEOUT)
		{
			boolean isIdleTimeout = (reason == ExitReason.IDLE_TIMEOUT);
			TimeoutMessageActivity.startTimeout(this, isIdleTimeout, landingUrl);
		} else if (reason != ExitReason.OS_INITIATED && landingUrl != null && landingUrl.length() > 0) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				LOG.warn("Error launching post-logout URL");
			}
		}
		ThisApp.setSession(null);
		if (session != null) {
			session.invalidate();
		}

		clearBrowsingData();
		// super.finish is called directly because this.finish would route back into exitSession.
		super.finish();
	}

	/**
	 * An empty clipboard, a blocked clip or an already wrapped clip is left alone. Otherwise the
	 * first item's text is saved in the app and the clip is replaced by a content URI under the
	 * wrapped label, so pasting reads that URI instead of the text; items after the first are
	 * dropped.
	 */
	private void wrapClipboard() {
		ClipboardManager clipMgr =
				(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		if (!clipMgr.hasPrimaryClip()) {
			LOG.info("no clipboard contents to wrap");
		} else {
			boolean hasOwnClipboardBlock =
					false;
			CharSequence clipDescription = clipMgr.getPrimaryClipDescription().getLabel();
			if (clipDescription != null && clipDescription.equals(blockedClipLabel)) {
				hasOwnClipboardBlock = true;
			}
			if (hasOwnClipboardBlock) {
				LOG.info("not wrapping clipboard; it contains overwritten clip");
			} else {
				boolean isAlreadyWrapped =
						clipDescription != null && clipDescription.equals(wrappedClipLabel);
				if (isAlreadyWrapped) {
					LOG.info("not wrapping clipboard; it is already wrapped");
				} else {
					LOG.info("wrapping clipboard contents to detect paste events");
					ThisApp.setClipboardText(
							clipMgr.getPrimaryClip().getItemAt(0).coerceToText(this));
					ClipData wrappedClip = ClipData.newUri(getContentResolver(),
							wrappedClipLabel,
							Uri.parse("content://com.garnozo.agent.clipboard/paste"));
					clipMgr.setPrimaryClip(wrappedClip);
				}
			}
		}
	}
}
