/*
 * Shows a fatal error screen built from Intent extras. showFatalError packs the message and flags
 * into an Intent, and onCreate reads them back. A known condition shows the message itself, while
 * an unknown one shows generic text and reveals the raw message in an extra details section.
 * Without a message, the activity closes at once.
 */
package com.garnozo.flamingo.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnozo.flamingo.android.R;
import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.util.LoggerCache;

public class FatalErrorActivity extends Activity {

  static {
    LoggerFactory.initialize(LoggerCache.getInstance());
  }
  
  private final static Logger log = 
      LoggerFactory.getLogger("Garnozo.FatalError");

  public static void showFatalError(Context context, boolean isKnownCondition, String errorMessage) {
    Intent intent = new Intent(context, FatalErrorActivity.class);
    intent.putExtra("errorMessage", errorMessage);
    // Every call through showFatalError marks the error as during launch. The after-launch text
    // appears only when an Intent carries this extra set to false, since onCreate also defaults it
    // to true.
    intent.putExtra("isDuringLaunch", true);
    intent.putExtra("isKnownCondition", isKnownCondition);
    context.startActivity(intent);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fatal_error);
    
    String errorMessage = null;
    boolean isDuringLaunch = false;
    boolean isKnownCondition = false;
    Intent intent = getIntent();
    if (intent != null) {
      errorMessage = intent.getStringExtra("errorMessage");
      isDuringLaunch = intent.getBooleanExtra("isDuringLaunch", true);
      isKnownCondition = intent.getBooleanExtra("isKnownCondition", false);
    }

    // A missing message, including the case of a null Intent, ends the activity before any view is
    // filled in.
    if (errorMessage == null) {
      log.fatal("No error message passed in Intent!");
      finish();
    } else {
      TextView description = findViewById(R.id.fatal_error_description);
      description.setText(isDuringLaunch ? 
          R.string.fatal_error_during_launch :
            R.string.fatal_error_after_launch );
    
      TextView details = findViewById(R.id.fatal_error_details);
      if (isKnownCondition) {
        details.setText(errorMessage);
      } else {
        // Only this branch makes the extra details section visible.
        LinearLayout additionalDetails = 
            findViewById(R.id.fatal_error_details_extra);
        TextView internalErrorText = 
            findViewById(R.id.fatal_error_details_extra_text);
        details.setText(R.string.fatal_error_unknown_condition);
        
        internalErrorText.setText(errorMessage);
        additionalDetails.setVisibility(View.VISIBLE);
      }
      
      Button closeButton = findViewById(R.id.close_button);
      closeButton.setOnClickListener(new FatalErrorCloseListener(this));
    }
  }
}
