package com.garnozo.flamingo.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garnozo.flamingo.android.R;
import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.util.LoggerCache;

public class WelcomeActivity extends Activity {

  static {
    LoggerFactory.initialize(LoggerCache.getInstance());
  }

  private static final Logger log = LoggerFactory.getLogger("Garnozo.Welcome");

  /* (non-Javadoc) 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    
    int launchCount = LaunchActivity.getLaunchCount(this);
    // On the first launch, the count is incremented here so the next visit shows the welcome
    // screen instead. The count lives in this activity's own preferences.
    if (launchCount == 0) {
      // this is the user's first launch; display the first-launch screen and count the launch
      setContentView(R.layout.first_launch);
      LaunchActivity.incrementLaunchCount(this);
    } else {
      // this is not the user's first launch; display the welcome screen with the version
      setContentView(R.layout.welcome);
      
      // May be null when the package info cannot be found.
      String version = AppVersion.getVersionName(this);
      String productName = getString(R.string.welcome_product_name, version);
      
      TextView welcomeProductName = findViewById(R.id.welcome_product_name);
      welcomeProductName.setText(productName);
      
      TextView welcomeLink = findViewById(R.id.welcome_link);
      // The link target is the link's displayed text, so the layout must show a usable URL.
      String welcomeUrl = welcomeLink.getText().toString();
      
      OpenLinkListener welcomeLinkListener = new OpenLinkListener(this, welcomeUrl);
      welcomeLink.setOnClickListener(welcomeLinkListener);
      
      log.warn("Welcome view created");
    }
  }

  /* (non-Javadoc) 
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Finishing on pause means leaving the screen always closes it.
    finish();
  }
}
