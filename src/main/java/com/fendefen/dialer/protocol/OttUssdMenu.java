package com.fendefen.dialer.protocol;

import com.fendefen.dialer.DialerService;
import com.fendefen.dialer.UssdActivity;

import org.json.JSONObject;

/**
 * Handle USSD through Session.
 */
public class OttUssdMenu extends OttSession {
    private static final String TAG = "OTT-USSD";

    /**
     * Action codes for the session requests.
     */
    public static final int USSD_POLL = 0;
    public static final int USSD_CREATE = 1;
    public static final int USSD_PICKUP = 2;
    public static final int USSD_ACTION = 3;

    @Override
    public void onSuccess(int action, JSONObject obj) {
        int code = obj.optInt("code", 0);
        JSONObject ussdInfo = obj.optJSONObject("ussd_info");
        String text = ussdInfo != null ? ussdInfo.optString("text", null) : null;
        UssdActivity ussd = UssdActivity.self();
        // A nonzero code or a missing ussd_info or text counts as failure, and the callid and stop
        // fields are then ignored.
        if (code != 0 || text == null) {
            // Oops, some problem; need to check
            if (ussd != null) ussd.ussdError();
            return;
        }

        String callid = ussdInfo.optString("callid", null);
        // Keep the previous call id when the reply has none.
        if (callid != null) setCallId(callid);

        // When the reply carries no "stop" flag, the session is treated as finished only if no
        // call id is known, either from this reply or an earlier one.
        boolean stop = ussdInfo.optBoolean("stop", callid() == null);

        // Data != null, so there is something, either for us or the user.
        if (ussd != null)
            ussd.ussdReceived(text, stop);
        else {
            // Start new UssdActivity...
            if (!UssdActivity.startNet(DialerService.self(), text, stop))
                OttLogger.e(TAG, "Could not start USSD activity");
        }
    }

    @Override
    public void onError(int action, String msg) {
        // Something bad happened, tell the user
        UssdActivity ussd = UssdActivity.self();
        if (ussd != null) ussd.ussdError();
    }
}
