/*
 * Timeout screen built on SimpleMessageActivity that picks idle or session-timeout text. When a
 * post-session URL is given, it uses PostSessionCloseListener instead of the default close
 * listener.
 */
package com.garnozo.flamingo.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garnozo.flamingo.android.R;

public class TimeoutMessageActivity extends SimpleMessageActivity {
  
  String postSessionUrl;
  
  public static void startTimeout(Context context, boolean isIdle, String postSessionUrl) {
    Intent intent = new Intent(context, TimeoutMessageActivity.class);
    
    if (isIdle) {
      putMessageExtras(intent, context, R.string.idle_timeout_title, R.string.idle_timeout_message);
    } else {
      putMessageExtras(intent, context, R.string.session_timeout_title, R.string.session_timeout_message);
    }
    
    // Null or empty URLs are left out, so the activity later sees null and keeps the default
    // listener.
    if ((postSessionUrl != null) && (postSessionUrl.length() > 0)) {
      intent.putExtra("postSessionUrl", postSessionUrl);
    }
    
    context.startActivity(intent);
  }
  
  /* (non-Javadoc)
   * @see com.garnozo.flamingo.android.app.SimpleMessageActivity#createCloseListener()
   */

  @Override
  public final View.OnClickListener createCloseListener() {
    return postSessionUrl == null ? super.createCloseListener() : 
      new PostSessionCloseListener(this);
  }
  
  /* (non-Javadoc)
   * @see com.garnozo.flamingo.android.app.SimpleMessageActivity#onCreate(android.os.Bundle)
   */
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate, because that call invokes createCloseListener, which checks this
    // field.
    postSessionUrl = getIntent().getStringExtra("postSessionUrl");
    super.onCreate(savedInstanceState);
  }
}
