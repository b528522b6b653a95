package com.fendefen.dialer;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
  @Test public void welcomeNextClearsAutoSetup() {
    DialerActivity act = Robolectric.buildActivity(DialerActivity.class).setup().get();
    TextView text = act.findViewById(R.id.txtInstructions);
    assertTrue(text.getText().toString().startsWith("Welcome to Dialer"));
    act.findViewById(R.id.btnNext).performClick();
    assertFalse(DialerShared.prefs().getBoolean("auto_setup", true));
  }
}
