package com.fendefen.dialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.fendefen.dialer.protocol.OttPhoneCall;
import com.fendefen.dialer.protocol.OttProtocol;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import operator.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * What the tests share: a fresh app state, a SIM, the stub operator server and waiting for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final String IMSI = "001010123456789";
  static final String[] PERMS = {
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
    Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
    Manifest.permission.RECEIVE_BOOT_COMPLETED,
  };

  Application m_app;
  OperatorServer m_server;

  @Before public void setUp() throws Exception {
    m_app = RuntimeEnvironment.getApplication();
    // A new process: the singletons start empty
    reset(OttProtocol.class, "s_self");
    reset(DialerActivity.class, "s_self");
    reset(DialerService.class, "s_self");
    reset(TelService.class, "s_self");
    reset(TelService.class, "s_wait");
    reset(UssdActivity.class, "s_self");
    reset(OttPhoneCall.class, "s_factory");
    DialerShared.init(m_app);
  }

  @After public void tearDown() {
    if (m_server != null) m_server.stop();
  }

  static void reset(Class<?> cls, String name) throws Exception {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** A served SIM, the permissions, setup done and the server as the initial URL. */
  void ready(String imsi) {
    ShadowTelephonyManager phone = shadowOf(m_app.getSystemService(TelephonyManager.class));
    phone.setSubscriberId(imsi);
    phone.setSimState(TelephonyManager.SIM_STATE_READY);
    shadowOf(m_app).grantPermissions(PERMS);
    // An installed app is signed; the SMS hash is made from its certificate
    shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(m_app.getPackageName()).signatures =
        new Signature[] {new Signature("308201")};
    DialerShared.editor().putBoolean("auto_setup", false).commit();
    m_server = new OperatorServer(0);
    DialerShared.setPreference("initial_url", m_server.url());
  }

  /** Signs in as after a restart without the screen: redirect, the SMS PIN, the token. */
  void signIn() {
    ready(IMSI);
    startService();
    OttProtocol.self().startRedirect();
    waitFor(() -> m_server.lastSms() != null);
    deliverSms();
    waitFor(() -> OttProtocol.self().ready());
  }

  /** Plays Play services: hands the SMS the server sent to the app. */
  void deliverSms() {
    m_app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, m_server.lastSms()));
  }

  ShadowTelecomManager telecom() {
    return shadowOf(m_app.getSystemService(TelecomManager.class));
  }

  PhoneAccountHandle account() {
    return new PhoneAccountHandle(new ComponentName(m_app, TelService.class), "ott");
  }

  /** Places a call through Telecom on the app's account; Telecom creates the connection. */
  Connection dial(String number) {
    DialerShared.registerAccount(m_app);
    Bundle extras = new Bundle();
    extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, new Bundle());
    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account());
    m_app.getSystemService(TelecomManager.class).placeCall(Uri.fromParts("tel", number, null), extras);
    return telecom().allowOutgoingCall(telecom().getLastOutgoingCall());
  }

  /** Waits for the app to start a service (or an activity) that matches, which the test runs as Android would. */
  Intent started(boolean service, Predicate<Intent> match) {
    Intent[] found = new Intent[1];
    waitFor(() -> {
      Intent intent = service ? shadowOf(m_app).getNextStartedService() : shadowOf(m_app).getNextStartedActivity();
      if (intent != null && match.test(intent)) found[0] = intent;
      return found[0] != null;
    });
    return found[0];
  }

  DialerService startService() {
    return Robolectric.buildService(DialerService.class).create().startCommand(0, 1).get();
  }

  static String text(int id) {
    return ((TextView) DialerActivity.self().findViewById(id)).getText().toString();
  }

  /** Waits for the wizard to show the step's instructions. */
  void waitStep(int step) {
    String instructions = DialerShared.replacements(m_app.getString(step));
    waitFor(() -> DialerActivity.self() != null && DialerActivity.self().findViewById(R.id.txtInstructions) != null
        && text(R.id.txtInstructions).equals(instructions));
  }

  /** Runs the main looper until the condition holds (replies come on other threads). */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }
  }
}
