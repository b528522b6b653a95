/*
 * A plain main runs this class's single test through JUnitCore, prints every failure trace to
 * stderr and exits with 0 only when the test passed.
 */
package com.fendefen.dialer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts DialerActivity under Robolectric, the app's host here, pointed at the operator server
 * by the initial_url setting, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Launcher.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void launch() {
    DialerShared.init(RuntimeEnvironment.getApplication());
    // The URL comes from the JVM property set with -Dinitial_url=..., and it is stored after init
    // and before the activity is built.
    DialerShared.setPreference("initial_url", System.getProperty("initial_url"));
    DialerActivity act = Robolectric.buildActivity(DialerActivity.class).setup().get();
    print(act.getWindow().getDecorView());
  }

  /**
   * Walks the view tree depth-first in child order. A view that is not VISIBLE is skipped together
   * with all its children, so text inside hidden or gone containers is not printed. Buttons extend
   * TextView, so their labels are printed too.
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) print(((ViewGroup) view).getChildAt(ii));
    }
  }
}
