/*
 * Entry point for launch links: it reads a launch URL from an Intent, parses it, and decides
 * whether to reuse, replace or create a browsing session. A session matching the URL's policy base
 * is reopened in BrowserActivity, and a different one prompts the user through a dialog. When
 * there is no session, it starts a LaunchTask behind a progress dialog that the task updates and
 * dismisses. Parse and launch errors go to FatalErrorActivity, and a launch count is kept in
 * private preferences.
 */
package com.garnozo.flamingo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.session.LaunchUrl;
import com.garnozo.flamingo.session.MalformedUrlException;
import com.garnozo.flamingo.session.Session;
import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.util.LoggerCache;

public class LaunchActivity extends Activity {

  static {
    LoggerFactory.initialize(LoggerCache.getInstance());
  }
  
  static final Logger log = LoggerFactory.getLogger("Garnozo.Launch");
  
  /**
   * Created by startSession and then used by LaunchTask on the UI thread; it is null until a
   * session start begins.
   */
  ProgressDialog progressDialog;
  
  public static int getLaunchCount(Activity activity) {
    // getPreferences is private to the activity passed in, so a count read or written through a
    // different activity is kept separately.
    SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
    return prefs.getInt("launchCount", 0);
  }
  
  private void handleIntent(Intent intent) {
    String uri = null;
    String dataUri = intent.getDataString();
    Bundle extras = intent.getExtras();
    // A launchUrl extra wins over the Intent data URI even when both are present; with neither,
    // nothing happens.
    if ((extras != null) && extras.containsKey("launchUrl")) {
      uri = extras.getString("launchUrl");
    } else if (dataUri != null) {
      uri = dataUri;
    }
    
    log.info("received intent: launchUrl=" + uri);

    if (uri != null) {
      LaunchUrl launchUrl = null;
      try {
        launchUrl = new LaunchUrl(uri);
      } catch (MalformedUrlException e) {
        showLaunchError(e, R.string.error_init_invalidLaunchUrl, uri);
        return;
      }
            
      log.info("policy base url: " + launchUrl.getPolicyBaseUrl());
      log.info("target url: " + launchUrl.getTargetUrl());

      Session session = ThisApp.getSession();
      // checkTimeouts returning true means the session has expired, so it is dropped and treated
      // as if none existed.
      if ((session != null) && session.checkTimeouts()) {
        // the current session has expired
        log.info("clearing out old terminated session");
        ThisApp.setSession(null);
        session = null;
      }

      if (session != null) {
        // session already exists; was launched by the same URL?
        if (launchUrl.getPolicyBaseUrl().equals(session.getPolicyBaseUrl())) {
          log.warn("session already running; opening existing browser");
          restoreSession(launchUrl.getTargetUrl());

        } else {
          // different session; ask user whether to replace
          log.warn("conflicting session already running; prompting user");
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.existing_session_title);
          builder.setMessage(R.string.existing_session_message);
          builder.setPositiveButton(R.string.existing_session_yes, 
              new SessionReplaceListener(this, session, launchUrl));
          builder.setNegativeButton(R.string.existing_session_no, 
              new KeepSessionClickListener(this));
          builder.show();
        }

      } else {
        // no session; create new one and start
        log.warn("no existing session; starting a new one");
        startSession(launchUrl);
     }
    }
  }
  
  void startSession(LaunchUrl launchUrl) {
    progressDialog = new ProgressDialog(this);
    // Not cancelable, so the user cannot dismiss it while LaunchTask runs; LaunchTask dismisses it
    // in onPostExecute.
    progressDialog.setCancelable(false);
    progressDialog.setTitle(getString(R.string.launch_progress_title));
    progressDialog.show();

    new LaunchTask(this).execute(new LaunchUrl[] { launchUrl });
    
    // The count grows as soon as a start begins, whether or not the launch later succeeds.
    incrementLaunchCount(this);
  }
  
  void restoreSession(String targetUrl) {
    Session session = ThisApp.getSession();
    if (session != null) {
      // Timeouts are checked again because time may have passed since handleIntent, for example
      // while the replace dialog was open.
      if (!session.checkTimeouts()) {
        Intent intent = new Intent(this, BrowserActivity.class);
        if (targetUrl != null) {
          log.info("setting target url in intent: " + targetUrl);
          intent.putExtra("targetUrl", targetUrl);
        }      
        startActivity(intent);
        
      } else {
        Toast.makeText(this, R.string.existing_session_expired, Toast.LENGTH_SHORT).show();
        log.warn("Existing session had expired; not restoring");
      }
    } else {
      log.error("No existing session to restore!");
    }
    // Finishes in every case, so this activity never stays on screen after a restore attempt.
    finish();
  }
  
  void showLaunchError(Throwable t, int errorMessageId, Object... args) {
    // Only the generic unknown-error message counts as an unknown condition, so FatalErrorActivity
    // shows raw details just for that one.
    boolean isKnownCondition = (R.string.error_init_unknown != errorMessageId);
    String errorMessage = getString(errorMessageId, args);
    log.warn("Launch error: " + errorMessage, t);

    FatalErrorActivity.showFatalError(this, isKnownCondition, errorMessage);
  }
  
  public static void incrementLaunchCount(Activity activity) {
    SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
    int count = prefs.getInt("launchCount", 0);
    count++;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("launchCount", count);
    // commit writes synchronously, so the new count is stored before the method returns.
    editor.commit();
  }
    
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log.info("onCreate");
    
    // No need for a title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    handleIntent(getIntent());
  }

  /* (non-javadoc) 
   * @see android.app.Activity#onNewIntent(android.content.Intent)
   */
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    log.info("onNewIntent");
    handleIntent(intent);
  }
}
