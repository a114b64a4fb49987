/*
 * Shows a title and body passed as Intent extras, with a close button whose listener comes from
 * createCloseListener so that subclasses can swap it. putMessageExtras resolves both string
 * resources at the sender before they are stored.
 */
package com.garnozo.flamingo.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnozo.flamingo.android.R;
import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.util.LoggerCache;

public class SimpleMessageActivity extends Activity {

  static {
    LoggerFactory.initialize(LoggerCache.getInstance());
  }
  
  protected final static Logger log = 
      LoggerFactory.getLogger("Garnozo.SimpleMessage");
  
  public static void putMessageExtras(Intent intent, Context context, 
      int titleResId, int messageResId) {
    String title = context.getString(titleResId);
    String body = context.getString(messageResId);
    intent.putExtra("title", title);
    intent.putExtra("body", body);
  }
  
  /**
   * Called from onCreate, so an override sees only the state set before super.onCreate, as
   * TimeoutMessageActivity arranges.
   */
  public View.OnClickListener createCloseListener() {
    return new SimpleMessageCloseListener(this);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.simple_message);
    
    String title = null, body = null;
    Intent intent = getIntent();
    if (intent != null) {
      title = intent.getStringExtra("title");
      body = intent.getStringExtra("body");
    }

    // Both strings are required; if either is missing, the activity finishes without filling its
    // views.
    if ((title == null) || (body == null)) {
      log.fatal("Missing title or body (should be passed in Intent)");
      finish();
    } else {
      TextView titleText = findViewById(R.id.simple_message_title);
      titleText.setText(title);

      TextView bodyText = findViewById(R.id.simple_message_body);
      bodyText.setText(body);

      Button closeButton = findViewById(R.id.simple_message_close_button);
      closeButton.setOnClickListener(createCloseListener());
    }
  }
}
