/*
 * Performs a launch off the UI thread: it checks the client version with the policy server, then
 * creates the session from the launch URL and stores it in ThisApp. runLaunch publishes LaunchStep
 * values, which onProgressUpdate turns into progress dialog text. Its result, the unsigned session
 * key or null, reaches onPostExecute, which opens BrowserActivity only when there is a key and
 * always closes the dialog and the launch activity. Failures are mapped to FatalErrorActivity
 * messages instead of propagating.
 */
package com.garnozo.flamingo.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.model.crypto.CryptoException;
import com.garnozo.flamingo.session.LaunchUrl;
import com.garnozo.flamingo.session.Platform;
import com.garnozo.flamingo.session.Session;
import com.garnozo.flamingo.session.SessionKeyException;
import com.garnozo.net.HttpException;
import com.garnozo.net.HttpFetcher;
import com.garnozo.net.HttpStatusException;
import com.garnozo.net.RequestException;
import com.garnozo.util.RootDetector;
import com.garnozo.common.Codec;

import org.json.JSONObject;
import org.json.JSONTokener;

final class LaunchTask extends AsyncTask {
  
  final LaunchActivity launchActivity;

  LaunchTask(LaunchActivity launchActivity) {
    this.launchActivity = launchActivity;
  }
  
  private String runLaunch(LaunchUrl...params) {
    LaunchUrl launchUrl = params[0];
    
    String sessionKey = null;
    
    try {
      // Each step is passed as a LaunchStep array, which becomes the varargs array itself, so the
      // cast in onProgressUpdate succeeds.
      publishProgress(new LaunchStep[] { LaunchStep.CHECKING_VERSION });
      
      // check to see if we have a newer version. 
      
      final String versionCheckPath = "clientrest/versionValidate/";
      String clientVersion = AppVersion.getVersionName(launchActivity);

      String versionCheckUrl = 
          launchUrl.getServerBaseUrl() + versionCheckPath + Codec.encode(clientVersion)
          + "?policy=" + Codec.encode(launchUrl.getPolicyName());
      
      LaunchActivity.log.info("version check: " + versionCheckUrl);
      
      JSONObject versionCheckResponse = null;
      
      // Defaults to ok, so a version check that returns 404 or a JSON response that is not an
      // object proceeds to the normal launch.
      String status = "ok";

      try {
        HttpFetcher http = new HttpFetcher("Example Agent");
        byte[] responseBytes = http.readBytes(versionCheckUrl, 10000);
    
        String response = new String(responseBytes, "UTF-8");
        LaunchActivity.log.info("version check response: " + response);

        Object parsedResponse = new JSONTokener(response).nextValue();
        // Only a JSON object updates status, so versionCheckResponse is non-null whenever status
        // can be redirect.
        if (JSONObject.class.isAssignableFrom(parsedResponse.getClass())) {
          versionCheckResponse = (JSONObject)parsedResponse;
          status = versionCheckResponse.getString("status");
          LaunchActivity.log.info("version check status: " + status);
        } else {
          LaunchActivity.log.info("invalid response from version check server; ignoring");
        }
        
      } catch (HttpException ex) {
        // an older server may not offer the version check
        
        if ((ex.getStatusCode() != null) && (ex.getStatusCode() == 404)) {
          LaunchActivity.log.info("version check returned 404; must be older server; no big deal");
        } else {
          throw ex;
        }
      }
      
      if (status.equalsIgnoreCase("redirect")) {
        publishProgress(new LaunchStep[] { LaunchStep.NEW_VERSION_AVAILABLE });
        
        // A redirect opens the returned URL in an external viewer and leaves sessionKey null, so
        // no browser starts and the launch activity just finishes.
        String url = versionCheckResponse.getString("url");
        LaunchActivity.log.info("version check redirect url: " + url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        launchActivity.startActivity(intent);
        
      } else {
        // either no new version available, or hitting an older
        // server that can't do version checking; proceed
        
        publishProgress(new LaunchStep[] { LaunchStep.LOADING_POLICY });
        
        Session session = Session.create(launchUrl, Platform.ANDROID, clientVersion);
        
        // A rooted device is refused only when the policy says so; the new session is then
        // invalidated and never stored.
        if (session.getPolicy().blocksRootedDevices() && RootDetector.isDeviceRooted()) {
          launchActivity.showLaunchError(null, R.string.error_init_rootedDevice);
          session.invalidate();
          
        } else {
          ThisApp.setSession(session);
          publishProgress(new LaunchStep[] { LaunchStep.LAUNCHING_BROWSER });
          
          // A non-null key is what tells onPostExecute to open the browser.
          sessionKey = session.getUnsignedKey();
        }
      }
    } catch (RequestException e) {
      launchActivity.showLaunchError(e, R.string.error_init_cannotConnectToPolicyServer, 
          launchUrl.getServerHostname());
    } catch (SessionKeyException e) {
      launchActivity.showLaunchError(e, R.string.error_init_invalidSessionKey);
    } catch (HttpStatusException e) {
      launchActivity.showLaunchError(e, R.string.error_init_policyServerErrorResponse, 
          e.getStatusCode(), e.getReason());
    } catch (CryptoException e) {
      launchActivity.showLaunchError(e, R.string.error_init_policyCrypto, e.toString());
    } catch (HttpException e) {
      // Both generic handlers use the unknown-error message, which FatalErrorActivity shows with
      // the raw exception text as extra details.
      launchActivity.showLaunchError(e, R.string.error_init_unknown, e.toString());
    } catch (Exception e) {
      launchActivity.showLaunchError(e, R.string.error_init_unknown, e.toString());
    }
      
    return sessionKey;
  }
  
  /* (non-Javadoc) 
   * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
   */
  
  @Override
  protected final Object doInBackground(Object[] parameters) {
    // execute was given a LaunchUrl array, which AsyncTask passes through unchanged, so this cast
    // holds.
    return runLaunch((LaunchUrl[])parameters);
  }
  
  /* (non-Javadoc) 
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  
  @Override
  protected final void onPostExecute(Object result) {
    String sessionKey = (String)result;

    if (sessionKey != null) {        
      Intent intent = new Intent(launchActivity, BrowserActivity.class);
      // The newSession flag sets a fresh start apart from restoreSession, which sets no such
      // extra.
      intent.putExtra("newSession", true);
      launchActivity.startActivity(intent);
    }

    // hide progress indication
    launchActivity.progressDialog.dismiss();
    
    // Finishing happens for success, redirect and error alike; after a failure, FatalErrorActivity
    // has already been started.
    launchActivity.finish();
  }

  /* (non-Javadoc) 
   * @see android.os.AsyncTask#onProgressUpdate(Progress[])
   */
  
  @Override
  protected final void onProgressUpdate(Object[] progresses) {
    // Only the first published step is used.
    LaunchStep progress = ((LaunchStep[])progresses)[0];
    
    if (progress == LaunchStep.CHECKING_VERSION) {
      launchActivity.progressDialog.setMessage(
          launchActivity.getString(R.string.launch_progress_checking_version));
      
    } else if (progress == LaunchStep.NEW_VERSION_AVAILABLE) {
      launchActivity.progressDialog.setMessage(
          launchActivity.getString(R.string.launch_progress_new_version_available));
      
    } else if (progress == LaunchStep.LOADING_POLICY) {
      launchActivity.progressDialog.setMessage(
          launchActivity.getString(R.string.launch_progress_loading_policy));
      
    } else if (progress == LaunchStep.LAUNCHING_BROWSER) {
      launchActivity.progressDialog.setMessage(
          launchActivity.getString(R.string.launch_progress_launching_browser));
    }
  }
}
