package com.fendefen.dialer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.fendefen.dialer.protocol.OttProtocol;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {
  @Test public void smsPinSignsIn() {
    ready(IMSI);
    startService();
    Robolectric.buildActivity(DialerActivity.class).setup();
    waitFor(() -> m_server.lastSms() != null);
    m_app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, m_server.lastSms()));
    waitFor(() -> OttProtocol.self().ready());
    waitFor(() -> DialerActivity.self() != null && DialerActivity.self().findViewById(R.id.imgPage) != null);
    TextView text = DialerActivity.self().findViewById(R.id.txtInstructions);
    assertEquals(m_app.getString(R.string.step_acct_both).replace("{app}", "Dialer"), text.getText().toString());
  }
}
