/*
 * Robolectric checks of WelcomeActivity. On a first creation, the layout lacks the product-name
 * and link views. A second creation in the same test shows the name with the version and a link
 * whose click starts a VIEW intent for exactly the link's text.
 */
package com.garnozo.flamingo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.garnozo.flamingo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

  /**
   * Robolectric gives each test a fresh application, so this creation always counts as the first
   * start, whatever order the tests run in.
   */
  @Test
  public void firstStartShowsFirstLaunchScreen() {
    WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
    assertNull(welcome.findViewById(R.id.welcome_link));
    assertNull(welcome.findViewById(R.id.welcome_product_name));
  }

  @Test
  public void laterStartShowsVersionAndOpensLink() throws Exception {
    // This first creation uses up the first start; only the second creation gets the later-start
    // layout.
    Robolectric.setupActivity(WelcomeActivity.class);
    WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
    TextView name = welcome.findViewById(R.id.welcome_product_name);
    assertTrue(name.getText().toString().contains("1.0"));

    TextView link = welcome.findViewById(R.id.welcome_link);
    link.performClick();
    Intent view = TestApp.nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(link.getText().toString(), view.getDataString());
  }
}
