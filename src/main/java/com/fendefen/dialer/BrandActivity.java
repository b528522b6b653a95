package com.fendefen.dialer;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

/**
 * Base of the app's screens: buttons that report clicks to the activity, and the app's title and
 * colours from resources.
 */
public abstract class BrandActivity extends Activity implements View.OnClickListener {

  /**
   * Finds the view and makes this activity its click listener; null when the layout lacks it.
   */
  public View getButton(int id) {
    View view = findViewById(id);
    if (null != view) {
      view.setOnClickListener(this);
    }
    return view;
  }

  /**
   * Applies the branding to the screen's own buttons.
   */
  public abstract int setBranding();

  /**
   * Colours the action bar and the buttons (either may be null); returns the brand colour.
   */
  public int setBranding(Button first, Button second) {
    int color = getResources().getColor(R.color.app_brand_color, null);
    ActionBar bar = getActionBar();
    if (null != bar) {
      bar.setBackgroundDrawable(new ColorDrawable(color));
    }
    for (Button button : new Button[] {first, second}) {
      if (null != button) {
        button.setBackgroundTintList(getResources().getColorStateList(R.color.app_button, null));
        button.setTextColor(getResources().getColor(R.color.app_button_text, null));
      }
    }
    return color;
  }

  /**
   * Same, with the app's name and the suffix as the title.
   */
  public int setBranding(Button button, String titleSuffix) {
    setTitle(getString(R.string.app_name) + titleSuffix);
    return setBranding(button, (Button) null);
  }
}
