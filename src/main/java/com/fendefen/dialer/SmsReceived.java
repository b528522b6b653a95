/*
 * Pulls a six-digit verification PIN out of incoming SMS text and hands it on for checking.
 * onReceive reads the message from an SMS Retriever result and also from raw SMS messages carried
 * in the same intent. Each text goes through checkSms, which matches it against s_pattern and
 * passes the captured digits to checkPin. checkPin goes to the running DialerActivity if there is
 * one; otherwise it calls OttProtocol directly with the stored MSISDN. getAppSignature builds a
 * short app hash from the package name and the signing certificate.
 */
package com.fendefen.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Base64;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.fendefen.dialer.protocol.OttLogger;
import com.fendefen.dialer.protocol.OttProtocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Extracts the verification PIN from incoming SMS messages.
public class SmsReceived extends BroadcastReceiver {
  static final private String TAG = "OTT-SMSR";
  /**
   * Matches text that starts with "<#> ", then six digits, then " <". Group 1 holds the digits, so
   * "<#> 123456 <..." yields 123456.
   */
  static final private String MATCH = "^<#> (\\d{6}+) <";
  static final private String HASH_TYPE = "SHA-256";
  static final private int NUM_HASHED_BYTES = 9;
  static final private int NUM_BASE64_CHAR = 11;

  static private Pattern s_pattern = Pattern.compile(MATCH);

  @Override public void onReceive(Context context, Intent intent) {
    // Both blocks swallow every exception, so an intent of the other kind, such as one with no
    // extras or no SMS PDUs, simply skips that block.
    try {
      Bundle extras = intent.getExtras();
      Status status = (Status)extras.get(SmsRetriever.EXTRA_STATUS);
      if (null != status && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
        checkSms((String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE));
      }
    } catch (Exception ex) {}
    try {
      SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
      if (null == messages) return;
      for (int ii = 0; ii < messages.length; ii++) {
        SmsMessage message = messages[ii];
        checkSms(message.getMessageBody());
      }
    } catch (Exception ex) {}
  }

  private static boolean checkSms(String msg) {
    if (null == msg) return false;
    Matcher matcher = s_pattern.matcher(msg);
    boolean match = matcher.find();
    if (match) checkPin(matcher.group(1));
    return match;
  }

  private static void checkPin(String pin) {
    if (null == pin) return;
    DialerActivity self = DialerActivity.self();
    if (null != self) {
      self.checkPin(pin);
    } else {
      OttLogger.w(TAG, "Received PIN but activity is stopped");
      OttProtocol.self().checkPin(pin, DialerShared.getMSISDN());
    }
  }

  public static boolean startRetriever(Context context) {
    SmsRetrieverClient client = SmsRetriever.getClient(context);
    if (null == client) return false;
    // A true result only means a retriever task object was returned; whether the retriever
    // actually started is not awaited.
    return null != client.startSmsRetriever();
  }

  public static String getAppSignature(Context context) {
    try {
      String packageName = context.getPackageName();
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // The first signature whose hash can be computed is used. The result is null if the package
      // is not found or no hash is produced.
      for (Signature signature : packageInfo.signatures) {
        String hash = packageHash(packageName, signature.toCharsString());
        if (hash != null) return hash;
      }
    } catch (PackageManager.NameNotFoundException e) {}
    return null;
  }

  private static String packageHash(String package_name, String signature) {
    String data = package_name + " " + signature;
    try {
      MessageDigest msgDigest = MessageDigest.getInstance(HASH_TYPE);
      msgDigest.update(data.getBytes(StandardCharsets.UTF_8));
      // Nine digest bytes encode to twelve Base64 characters without padding, and only the first
      // eleven are kept. The 32-byte SHA-256 digest therefore always becomes an 11-character
      // string.
      byte[] digest = Arrays.copyOfRange(msgDigest.digest(), 0, NUM_HASHED_BYTES);
      return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING)
          .substring(0, NUM_BASE64_CHAR);
    } catch (NoSuchAlgorithmException ex) { return null; }
  }
}
