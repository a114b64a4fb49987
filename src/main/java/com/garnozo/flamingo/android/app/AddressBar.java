/*
 * Builds the address bar from a layout view and keeps the last URL and page status set through
 * PageState. refresh redraws the text and the button from those two values. User input goes to the
 * ToolbarActionListener as AddressBarEvent values together with this bar, so the listener can read
 * getText.
 */
package com.garnozo.flamingo.android.app;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garnozo.flamingo.android.R;

/**
 * The action bar's address bar: the policy logo, the page's icon and URL, and a button that stops
 * the page while it loads and refreshes it once loaded.
 */
final class AddressBar implements PageState {
  private final View view;
  private final ImageView logo;
  private final ImageView icon;
  private final EditText urlText;
  private final Button actionButton;
  private String url;
  /**
   * Starts as LOADED, so the button reads refresh before any page has loaded.
   */
  private PageStatus status = PageStatus.LOADED;

  AddressBar(View view, int toolbarColor, final ToolbarActionListener listener) {
    this.view = view;
    logo = view.findViewById(R.id.address_bar_logo);
    icon = view.findViewById(R.id.address_bar_icon);
    urlText = view.findViewById(R.id.address_bar_url);
    actionButton = view.findViewById(R.id.address_bar_action);
    actionButton.setBackgroundColor(toolbarColor);
    // Enter or the keyboard's go action submits the typed URL.
    urlText.setOnEditorActionListener((v, actionId, event) -> {
      listener.onToolbarAction(AddressBarEvent.URL_TYPED, this);
      // Returning true consumes the action, so the keyboard's default handling does not also run.
      return true;
    });
    // The status is read at click time, so the same button sends CANCEL_REQUESTED while a page
    // loads and REFRESH_REQUESTED otherwise.
    actionButton.setOnClickListener(v -> listener.onToolbarAction(
        status == PageStatus.LOADING ? AddressBarEvent.CANCEL_REQUESTED : AddressBarEvent.REFRESH_REQUESTED,
        this));
    // Draws the starting state while url is still null.
    refresh();
  }

  View getView() {
    return view;
  }

  String getText() {
    return urlText.getText().toString();
  }

  void setLogo(Bitmap bitmap) {
    logo.setImageBitmap(bitmap);
    logo.setVisibility(View.VISIBLE);
  }

  @Override
  public void setIcon(Bitmap bitmap) {
    icon.setImageBitmap(bitmap);
  }

  @Override
  public void setUrl(String url) {
    this.url = url;
    refresh();
  }

  @Override
  public void setStatus(PageStatus status) {
    this.status = status;
    refresh();
  }

  /** Shows the current URL, unless the user is editing it, and the button for the page's state. */
  void refresh() {
    if (!urlText.hasFocus()) {
      urlText.setText(url);
    }
    actionButton.setText(status == PageStatus.LOADING ? R.string.address_bar_stop : R.string.address_bar_refresh);
  }

  void focusSearch() {
    // Focus comes first, so refresh stops overwriting the text while the user edits; selecting all
    // then lets typing replace the old URL.
    urlText.requestFocus();
    urlText.selectAll();
  }
}
