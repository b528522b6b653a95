/*
 * Walks DialerActivity's setup wizard page by page: welcome, permissions, authenticate, enabling
 * the phone account and making it the default, system settings that hinder calls, and success, as
 * well as a hidden troubleshooting page and the options menu. signedIn prepares the state for
 * starting at the account pages: permissions granted, auto_setup off, a session URL set, and the
 * phone account registered with the requested enabled and default flags. Where a test changes
 * Telecom or connectivity state, it then simulates the return from the system screen with
 * callOnActivityResult, so that the page checks the state again.
 */
package com.fendefen.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.fendefen.dialer.protocol.OttProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

public class WizardTest extends AppTest {
  DialerActivity launch() {
    return Robolectric.buildActivity(DialerActivity.class).setup().get();
  }

  /** Signed in, with the account registered; Telecom keeps the user's choices on re-registration. */
  void signedIn(boolean enabled, boolean isDefault) {
    shadowOf(m_app).grantPermissions(PERMS);
    DialerShared.editor().putBoolean("auto_setup", false).commit();
    OttProtocol.self().setSessionUrl("http://127.0.0.1:9/session");
    DialerShared.registerAccount(m_app);
    // The enabled and default flags are set on Telecom only after registerAccount, because the
    // account has to exist first.
    telecom().enablePhoneAccount(account(), enabled);
    if (isDefault) telecom().setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, account());
  }

  @Test public void welcomeNextClearsAutoSetup() {
    launch();
    waitStep(R.string.step_welcome);
    DialerActivity.self().findViewById(R.id.btnNext).performClick();
    // Next on the welcome page writes auto_setup=false, which is the value other tests store
    // directly so that the wizard opens on the permissions page.
    assertFalse(DialerShared.prefs().getBoolean("auto_setup", true));
    waitStep(R.string.step_permissions);
  }

  @Test public void permissionsPageAsksThenMovesOn() {
    DialerShared.editor().putBoolean("auto_setup", false).commit();
    DialerActivity act = launch();
    waitStep(R.string.step_permissions);
    act.findViewById(R.id.btnNext).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
    assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    // The permissions are granted on the shadow before the result callback is delivered by hand,
    // so later permission checks agree with the all-granted result.
    shadowOf(m_app).grantPermissions(request.requestedPermissions);
    int[] granted = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    act.onRequestPermissionsResult(0, request.requestedPermissions, granted);
    waitStep(R.string.step_authenticate);
  }

  @Test public void accountPageOpensPickersUntilEnabledAndDefault() {
    signedIn(false, false);
    DialerActivity act = launch();
    waitStep(R.string.step_acct_both);
    act.findViewById(R.id.btnNext).performClick();
    // With the account disabled, Next opens Telecom's enable-account screen. On return, the page
    // reports that the account is not yet the default, and only after the default is also set does
    // it reach success.
    assertEquals("com.android.server.telecom.settings.EnableAccountPreferenceActivity",
        shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    telecom().enablePhoneAccount(account(), true);
    shadowOf(act).callOnActivityResult(7, Activity.RESULT_OK, null);
    // The expected text is account_not_default with {app} filled in as "Dialer", the same
    // substitution DialerShared.replacements makes.
    assertEquals(m_app.getString(R.string.account_not_default).replace("{app}", "Dialer"), text(R.id.txtStatus));
    telecom().setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, account());
    shadowOf(act).callOnActivityResult(6, Activity.RESULT_OK, null);
    waitStep(R.string.step_success);
  }

  @Test public void systemPageWarnsThenSuccessCloses() {
    signedIn(true, true);
    ConnectivityManager cm = m_app.getSystemService(ConnectivityManager.class);
    // With background data restricted, the system page lists Data Saver alongside battery
    // optimisation, and Next opens the background-data settings. Lifting the restriction and
    // returning is enough to reach success.
    shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    DialerActivity act = launch();
    telecom().enablePhoneAccount(account(), true);
    waitStep(R.string.step_system);
    assertTrue(text(R.id.txtSettings).contains(m_app.getString(R.string.data_saver)));
    assertTrue(text(R.id.txtSettings).contains(m_app.getString(R.string.batt_optim)));
    act.findViewById(R.id.btnNext).performClick();
    assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
    shadowOf(act).callOnActivityResult(0, Activity.RESULT_OK, null);
    waitStep(R.string.step_success);
    DialerActivity.self().findViewById(R.id.btnNext).performClick();
    // Next on the success page closes the wizard.
    assertTrue(DialerActivity.self().isFinishing());
  }

  @Test public void longTapsGiveTroubleshootingScreen() {
    ready(IMSI);
    View next = launch().findViewById(R.id.btnNext);
    // Four long clicks on Next open the troubleshooting page. The page is then looked up through
    // DialerActivity.self() instead of using the launched instance, and the test waits until that
    // page's debug checkbox exists.
    for (int ii = 0; ii < 4; ii++) next.performLongClick();
    waitFor(() -> DialerActivity.self() != null && DialerActivity.self().findViewById(R.id.checkDebug) != null);
    DialerActivity act = DialerActivity.self();
    assertTrue(((CheckBox) act.findViewById(R.id.checkPermissions)).isChecked());
    act.findViewById(R.id.checkIdentity).performClick();
    // Tapping the identity row shows a toast that starts with "IMSI: " followed by the test IMSI.
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("IMSI: " + IMSI));
    act.findViewById(R.id.checkNetwork).performClick();
    assertEquals(View.VISIBLE, act.findViewById(R.id.viewNetwork).getVisibility());
    act.findViewById(R.id.checkDebug).performClick();
    // Tapping the debug box leaves troubleshooting and returns to the wizard, at the authenticate
    // step.
    waitStep(R.string.step_authenticate);
    // The Wi-Fi level refreshes on the live page alone
    shadowOf(m_app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setRssi(-60);
    shadowOf(m_app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    // Advancing the main looper by six seconds lets the periodic Wi-Fi check run. The RSSI text is
    // updated, but the view stays GONE because the troubleshooting page is no longer shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals("WiFi RSSI: -60 / -80", text(R.id.txtRssi));
    assertEquals(View.GONE, act.findViewById(R.id.txtRssi).getVisibility());
  }

  @Test public void optionsMenuOpensScreens() {
    // With debug_mode on, the menu is expected to hold three items. Each click either starts one
    // of the app's screens or opens a system settings action, and the test checks this through the
    // next started intent.
    DialerShared.editor().putBoolean("debug_mode", true).commit();
    DialerActivity act = launch();
    Menu menu = new RoboMenu(act);
    assertTrue(act.onCreateOptionsMenu(menu));
    assertEquals(3, menu.size());
    shadowOf(act).clickMenuItem(R.id.act_settings);
    assertEquals(SettingsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    shadowOf(act).clickMenuItem(R.id.act_issue);
    assertEquals(IssueActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    shadowOf(act).clickMenuItem(R.id.act_battery);
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
  }
}
