/*
 * Exercises three parts of DialerShared: subscriber identity that stays hidden until the
 * phone-state permissions are granted, the auth token with its HMAC-SHA256 request signature and
 * its refresh, and filling {name} placeholders in strings, with optional URL encoding.
 */
package com.fendefen.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

public class DialerSharedTest extends AppTest {
  @Test public void identityNeedsThePhoneStatePermission() {
    ShadowTelephonyManager phone = shadowOf(m_app.getSystemService(TelephonyManager.class));
    phone.setSubscriberId(IMSI);
    phone.setLine1Number("+15551234");
    // Before the grant, both identity getters give null even though the telephony shadow already
    // holds an IMSI and a number, and getShowMSISDN is true; after the grant, the same getters
    // return the values and getShowMSISDN turns false.
    assertNull(DialerShared.getIMSI());
    assertNull(DialerShared.getMSISDN());
    assertTrue(DialerShared.getShowMSISDN());
    shadowOf(m_app).grantPermissions(PERMS);
    assertEquals("001010", DialerShared.getIMSIprefix());
    assertEquals("+15551234", DialerShared.getMSISDN());
    assertFalse(DialerShared.getShowMSISDN());
  }

  @Test public void tokenRefreshKeepsThePreviousTokenAndSigning() throws Exception {
    assertNull(DialerShared.appSign(new byte[] {1}));
    DialerShared.setAuthToken("t1");
    // The expected signature is built independently: HmacSHA256 keyed with the token's UTF-8 bytes
    // over the body, then Base64. With no token set, appSign gave null.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("t1".getBytes("UTF-8"), "HmacSHA256"));
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(new byte[] {1})), DialerShared.appSign(new byte[] {1}));
    // After the refresh, the current token is gone and the old one is kept as the previous token,
    // yet appSign gives null again, so the previous token is never used for signing.
    DialerShared.forceTokenRefresh();
    assertNull(DialerShared.getAuthToken());
    assertEquals("t1", DialerShared.getPrevToken());
    assertNull(DialerShared.appSign(new byte[] {1}));
  }

  @Test public void replacementsFillAndEncode() {
    DialerShared.setPreference("operator", "A&B Tel");
    assertEquals("Dialer with A&B Tel", DialerShared.replacements("{app} with {operator}"));
    // With true, only the substituted value is percent-encoded: "A&B Tel" becomes A%26B%20Tel,
    // with the space as %20 and not '+', while the template's own "?o=" stays as written.
    assertEquals("?o=A%26B%20Tel", DialerShared.replacements("?o={operator}", true));
  }
}
