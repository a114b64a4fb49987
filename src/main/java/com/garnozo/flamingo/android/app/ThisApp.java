package com.garnozo.flamingo.android.app;

import android.app.Application;

import com.garnozo.flamingo.session.Session;

/**
 * Our custom {@link Application} object.  The main job here is to provide static access
 * to state that needs to be available to multiple activities.
 */

public class ThisApp extends Application {
  /**
   * Set in onCreate. Every static accessor below goes through it.
   */
  private static ThisApp instance;
  
  private Session session;
  private CharSequence clipboardText;
  private String pasteUrl;
  
  /**
   * Throws until Application.onCreate has run. Before that, none of the shared session, clipboard
   * or paste URL state can be read or written.
   */
  public static ThisApp getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Application has not been initialized yet");
    }
    return instance;    
  }
  
  public static void setSession(Session session) {
    getInstance().session = session;
  }
  
  public static void setClipboardText(CharSequence clipboardText) {
    getInstance().clipboardText = clipboardText;
  }
  
  public static void setPasteUrl(String pasteUrl) {
    getInstance().pasteUrl = pasteUrl;
  }
  
  public static Session getSession() {
    return getInstance().session;
  }

  public static CharSequence getClipboardText() {
    return getInstance().clipboardText;
  }
  
  public static String getPasteUrl() {
    return getInstance().pasteUrl;
  }
 
  /* (non-Javadoc)
   * @see android.app.Application#onCreate()
   */
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Publishes this object for the static accessors.
    instance = this;
  }
}
