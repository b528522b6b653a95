/*
 * Runs a setup wizard and, as an alternative, a troubleshooting screen for the dialer, reading
 * protocol, account, permission and network state from DialerShared, OttProtocol and
 * DialerService. wizardStep ranks the current conditions into one STEP_* value. getLayoutRes picks
 * the layout for that step, and wizardInit fills in status text for it. Whenever a fresh
 * evaluation differs from m_step, the activity recreates itself, and the failure and contact
 * fields travel through the saved-instance bundle so the next onCreate lands on the new step. The
 * debug layout replaces the wizard with read-only check boxes that act as buttons. The started
 * instance is exposed through self(), so its public callbacks (authChanged, setFailure,
 * setContact, setStatus) can be reached from outside; they hop to the UI thread or post a
 * recreate.
 */
package com.fendefen.dialer;

import android.Manifest;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendefen.dialer.protocol.OttLogger;
import com.fendefen.dialer.protocol.OttProtocol;

import java.util.Vector;

/**
 * Installation/settings view
 */

public class DialerActivity extends BrandActivity
	implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener
{
	// Constants

	private static final String TAG = "OTT-ACT";
	/**
	 * Only the starting value of m_debug; the stored "debug_mode" preference and then the saved
	 * bundle override it in onCreate.
	 */
	private static final boolean DEBUG = false;
	/**
	 * Return values of requestPermissions: BUSY while another request is in flight, AVAILABLE when
	 * nothing is missing, REQUESTING when a system prompt was launched.
	 */
	private static final int PERM_BUSY = 0;
	private static final int PERM_AVAILABLE = 1;
	private static final int PERM_REQUESTING = 2;
	/**
	 * Minimum digit count getMSISDN accepts after dropping a leading '+' and every non-digit.
	 */
	private static final int MIN_MSISDN_LEN = 6;
	/**
	 * Starting value of the long-tap countdown on the Next button; with 3, taps show "3...",
	 * "2...", "1..." and the fourth switches to debug mode.
	 */
	private static final int DEBUG_TAPS = 3;
	/**
	 * Full set checked by needPermission; only the entries not yet granted are passed to the
	 * system request.
	 */
	private static final String[] PERM_REQUESTED = {
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.INTERNET,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.CALL_PHONE,
		Manifest.permission.RECEIVE_BOOT_COMPLETED,
	};
	// Wizard steps
	private static final int STEP_STARTING = 0;
	/**
	 * The numbers are identifiers only; the order of precedence comes from wizardStep. m_step
	 * stays at STEP_STARTING in debug mode because wizardStep is not evaluated there.
	 */
	private static final int STEP_WELCOME = 1;
	private static final int STEP_SUCCESS = 2;
	private static final int STEP_FAILURE = 3;
	private static final int STEP_PERMS = 4;
	private static final int STEP_AUTH = 5;
	private static final int STEP_ACCT_BOTH = 6;
	private static final int STEP_ACCT_REG = 7;
	private static final int STEP_ACCT_DEF = 8;
	private static final int STEP_CONTACT = 9;
	private static final int STEP_CONTACTED = 10;
	private static final int STEP_SYSTEM = 11;

	// Singleton

	private static DialerActivity s_self = null;
	/**
	 * Returns null whenever no instance is between onStart and onStop, so callers must check the
	 * result before invoking callbacks.
	 */
	public static DialerActivity self() { return s_self; }
	public static void start(Context context, Bundle options) {
		// Launches only when no instance is currently started; options is passed through as the
		// activity options bundle.
		if (s_self == null) context.startActivity(new Intent(context, DialerActivity.class), options);
	}
	public static void start(Context context) { start(context, null); }

	/**
	 * Read only by onCreateOptionsMenu, where it lets the wizard show the options menu on the
	 * account, success and system steps.
	 */
	public static void setSettings(boolean open) { s_settings = open; }

	// Data

	private static boolean s_settings = false;
	/**
	 * True when the step evaluated after a recreation equals the one saved before it, meaning the
	 * user is still on the same page; wizardInit then shows extra hints.
	 */
	private boolean m_unchanged = false;	// Wizard step unchanged
	/**
	 * Guarded by synchronized blocks in requestPermissions so overlapping calls return PERM_BUSY
	 * instead of prompting twice.
	 */
	private boolean m_requesting = false;	// Permissions requesting
	/**
	 * Loaded from "auto_setup" (default true); while it is set, wizardStep always yields
	 * STEP_WELCOME.
	 */
	private boolean m_setup = false;		// Initial UI setup
	private boolean m_debug = DEBUG;		// Debugging (troubleshooting) UI flag
	private int m_step = STEP_STARTING;		// Installation wizard step
	/**
	 * Field of this instance, so a recreation starts the countdown again from DEBUG_TAPS.
	 */
	private int m_longTaps = DEBUG_TAPS;	// Debugging UI switch push count
	/**
	 * A non-null value forces STEP_FAILURE in wizardStep and is carried across recreation as
	 * "fail_text".
	 */
	private String m_failure = null;		// More details on wizard setup failure
	/**
	 * A non-null name selects the contact steps; m_operMail then decides between STEP_CONTACT
	 * (mail present) and STEP_CONTACTED (mail null).
	 */
	private String m_operName = null;		// Contact operator name
	private String m_operMail = null;		// Contact operator company e-mail
	private String m_userName = null;		// Support request by user name
	private String m_userPhone = null;		// Support request by user phone

	// Debugging (troubleshooting) UI widgets

	private View m_viewNetwork = null;
	private View m_viewPhone = null;
	private CheckBox m_checkDebug = null;
	private CheckBox m_checkCarrier = null;
	private CheckBox m_checkPermissions = null;
	private CheckBox m_checkIdentity = null;
	private CheckBox m_checkAccount = null;
	private CheckBox m_checkNetwork = null;
	private CheckBox m_checkDefAcct = null;
	private CheckBox m_checkBattery = null;
	private EditText m_editPin = null;

	// Installation wizard UI widgets

	private ImageView m_wizImage = null;
	private TextView m_txtInstructions = null;
	private TextView m_txtStatus = null;
	private TextView m_txtPolicy = null;
	private TextView m_txtSettings = null;
	private TextView m_txtMoreInfo = null;
	private TextView m_txtName = null;
	private EditText m_txtPhone = null;
	private TextView m_txtOper = null;
	private TextView m_txtRssi = null;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final Runnable m_rssiUpdate = new Runnable() {
		@Override
		public void run() {
			showWifiRssi();
		}
	};
	private View m_pinReject = null;
	private View m_pinAccept = null;

	// Global UI widgets

	private Button m_dismiss = null;
	private Button m_btnNext = null;

	/**
	 * Activity initialisation
	 * @param savedInstanceState Not yet destroyed instance state
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before DialerShared.prefs() is read just below.
		DialerShared.init(this);
		OttProtocol.self();

		// Get last activity state
		int step = STEP_STARTING;
		// Preference first, then the bundle, so a mode toggled during this session wins over the
		// stored one.
		m_debug = DialerShared.prefs().getBoolean("debug_mode", m_debug);
		m_setup = DialerShared.prefs().getBoolean("auto_setup", true);
		if (savedInstanceState != null) {
			m_debug = savedInstanceState.getBoolean("debug_mode", m_debug);
			m_failure = savedInstanceState.getString("fail_text", null);
			m_operName = savedInstanceState.getString("oper_name", null);
			m_operMail = savedInstanceState.getString("oper_mail", null);
			m_userName = savedInstanceState.getString("user_name", null);
			// Without a saved value the SIM's MSISDN is the default phone number.
			m_userPhone = savedInstanceState.getString("user_phone", DialerShared.getSimMSISDN());
			step = savedInstanceState.getInt("last_step", step);
		} else m_userPhone = DialerShared.prefs().getString("user_phone", DialerShared.getSimMSISDN());
		if (!m_debug) {
			// A fresh launch restores STEP_STARTING, which wizardStep never returns, so
			// m_unchanged is always false the first time and true only when a recreation lands on
			// the same page.
			m_unchanged = (step == (m_step = wizardStep()));
			Log.d(TAG, "Wizard step " + m_step + ", previous " + step);
		}
		// Layout choice depends on m_step and m_debug, so both must be settled before this call.
		setContentView(getLayoutRes());
		m_dismiss = (Button) getButton(R.id.btnDismiss);
		if (m_dismiss != null) m_dismiss.setOnLongClickListener(this);
		m_btnNext = (Button) getButton(R.id.btnNext);
		if (m_btnNext != null) m_btnNext.setOnLongClickListener(this);
		// The welcome page hides the action bar and does not start the service; the failure page
		// also leaves the service unstarted.
		if (m_step == STEP_WELCOME) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) actionBar.hide();
		} else if (m_step != STEP_FAILURE) DialerService.start(this);
		setBranding();

		// Debugging (troubleshooting) mode UI widgets
		m_viewNetwork = findViewById(R.id.viewNetwork);
		m_viewPhone = findViewById(R.id.viewPhone);
		m_checkDebug = getCheckBox(R.id.checkDebug);
		m_checkCarrier = getCheckBox(R.id.checkCarrier);
		m_checkPermissions = getCheckBox(R.id.checkPermissions);
		m_checkIdentity = getCheckBox(R.id.checkIdentity);
		m_checkAccount = getCheckBox(R.id.checkAccount);
		m_checkNetwork = getCheckBox(R.id.checkNetwork);
		m_checkDefAcct = getCheckBox(R.id.checkDefAcct);
		m_checkBattery = getCheckBox(R.id.checkBattery);
		m_editPin = findViewById(R.id.txtCode);
		if (m_editPin != null) m_editPin.setOnEditorActionListener(this);

		// Installation wizard UI widgets
		m_wizImage = findViewById(R.id.imgPage);
		m_txtInstructions = findViewById(R.id.txtInstructions);
		m_txtStatus = findViewById(R.id.txtStatus);
		m_txtPolicy = findViewById(R.id.txtPolicy);
		m_txtSettings = findViewById(R.id.txtSettings);
		m_txtMoreInfo = findViewById(R.id.txtMoreInfo);
		m_txtName = findViewById(R.id.txtName);
		m_txtPhone = findViewById(R.id.txtPhone);
		m_txtOper = findViewById(R.id.msgOper);
		m_txtRssi = findViewById(R.id.txtRssi);
		m_pinReject = getButton(R.id.btnPinRej);
		m_pinAccept = getButton(R.id.btnPinOk);

		// Fallback with previous state
		if (savedInstanceState != null && m_viewNetwork != null)
			if (savedInstanceState.getBoolean("pin_shown", false))
				m_viewNetwork.setVisibility(View.VISIBLE);
		// Both run after the widgets are found; showWifiRssi starts its own five-second refresh
		// loop.
		showPhoneNum();
		showWifiRssi();
	}

	/**
	 * Switch to working state
	 */

	@Override
	protected void onStart() {
		super.onStart();
		// From here until onStop, self() returns this instance.
		s_self = this;
		// Besides returning whether all required permissions are granted, this refreshes every
		// indicator box and may re-register the phone account.
		boolean hadPermissions = checkPermissions();
		if (m_step != STEP_FAILURE) DialerService.start(this, hadPermissions);
		// Status hints are shown only when m_unchanged is true, so a page reached for the first
		// time starts with just its instructions.
		if (!m_debug) {
			wizardInit(m_unchanged);
			setPageHint(getImageRes());
			setInstructions(getDescriptionRes());
		}

		// Do initial setup
		if (m_setup) {
			// Only in debug mode, this clears "auto_setup" and requests any missing permissions
			// from a worker thread.
			if (m_debug) {
				Log.i(TAG, "This is the first run, setting up");

				// Clear initial setup flag
				SharedPreferences.Editor editor = DialerShared.editor();
				editor.putBoolean("auto_setup", false);
				editor.commit();

				// Request for required permissions
				if (hadPermissions) Log.i(TAG, "We already have all required permissions");
				else requestPermissions(true);
			}
		}
	}

	/**
	 * Save activity instance state
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("debug_mode", m_debug);
		// Read back as "last_step" in onCreate, where it is compared with a fresh wizardStep to
		// set m_unchanged.
		outState.putInt("last_step", m_step);
		if (m_viewNetwork != null)
			outState.putBoolean("pin_shown", (m_viewNetwork.getVisibility() == View.VISIBLE));
		if (m_failure != null) outState.putString("fail_text", m_failure);
		if (m_operName != null) outState.putString("oper_name", m_operName);
		if (m_operMail != null) outState.putString("oper_mail", m_operMail);
		// Copies the current text of the name and phone fields so typed input survives a
		// recreation.
		if (m_txtName != null) m_userName = m_txtName.getText().toString();
		if (m_txtPhone != null) m_userPhone = m_txtPhone.getText().toString();
		if (m_userName != null) outState.putString("user_name", m_userName);
		if (m_userPhone != null) outState.putString("user_phone", m_userPhone);
	}

	/**
	 * Clear static link
	 */

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the link makes self() return null and lets start() launch a new instance.
		s_self = null;
	}

	/**
	 * Stop the Wi-Fi signal level refresh
	 */

	@Override
	protected void onDestroy() {
		m_handler.removeCallbacks(m_rssiUpdate);
		super.onDestroy();
	}

	/**
	 * Callback for permissions request result
	 * @param requestCode Request code passed to requestPermissions
	 * @param permissions The requested permissions
	 * @param grantResults The grant results for the corresponding permissions
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty or mismatched arrays are treated as a cancelled request; clearing m_setup stops
		// setMeDefault from running later.
		if (permissions.length == 0 || permissions.length != grantResults.length) {
			OttLogger.w(TAG, "Permissions granting was interrupted");

			// Don't try to become default account when interrupted
			m_setup = false;
		} else {
			if (DialerShared.hasRequiredPermissions(this)) Log.i(TAG, "User granted all required permissions");
			else OttLogger.w(TAG, "Didn't get all required permissions");
			// May post a recreate when the granted permissions move the wizard to a later step.
			wizardUpdate();

			// Become default account when all permissions are granted
			if (checkPermissions() && m_setup) setMeDefault();
		}
	}

	/**
	 * Callback for result of a started activity
	 * @param requestCode Request code passed to startActivityForResult
	 * @param resultCode Result returned by the corresponding activity
	 * @param data Optional Intent data returned by the activity
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes and results are ignored; returning from any started settings screen just
		// re-evaluates the wizard.
		Log.d(TAG, "onActivityResult req=" + requestCode + " res=" + resultCode);
		wizardUpdate();
	}

	/**
	 * Handle click events
	 * @param view Clicked view
	 */

	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick");
		// Dispatch compares view identity. The check boxes act as buttons here, because
		// onCheckedChanged undoes any toggle.
		if (view == m_dismiss) finish();
		else if (view == m_checkDebug) {
			// Flips and saves debug mode, then recreates so onCreate chooses the debug or wizard
			// layout.
			checkBox(m_checkDebug, m_debug = !m_debug);
			SharedPreferences.Editor editor = DialerShared.editor();
			editor.putBoolean("debug_mode", m_debug);
			editor.commit();
			recreate();
		} else if (view == m_checkCarrier)

			// Explain where the carrier status comes from
			showToast(R.string.carrier_by_sim);
		else if (view == m_checkPermissions) {

			// Request for required permissions (when interrupted)
			if (requestPermissions(false) == PERM_AVAILABLE) openDetailSettings();
		} else if (view == m_checkIdentity) {
			// Builds a multi-line identity toast, or explains why no identity is available.
			String str;

			// Show user identity details for subscription
			if ((str = DialerShared.getIMSI()) == null) {
				// With no IMSI, the SIM PLMN followed by " ..." marks a partial identity.
				if ((str = DialerShared.getSimPLMN()) != null) str = str + " ...";
			}
			String gid1 = DialerShared.getGID1();
			String iccid = DialerShared.getICCID();
			String spn = DialerShared.getSPN();
			String msisdn = DialerShared.getSimMSISDN();
			String carrier = DialerShared.getSimCarrierName();
			if (str != null) showToast("IMSI: " + str + (gid1 == null ? "" : "\nGID1: " + gid1) +
				(iccid == null ? "" : "\nICCID: " + iccid) + (spn == null ? "" : "\nSPN: " + spn) +
				(msisdn == null ? "" : "\nMSISDN: " + msisdn) + (carrier == null ? "" : "\nCARRIER: " + carrier) +
				"\nBUILD: " + DialerShared.getBuild() + " " + DialerShared.getLocale());
			else showToast(hasPermission(Manifest.permission.READ_PHONE_STATE) ? R.string.ident_from_sim : R.string.ident_needs_perm);
		} else if (view == m_checkNetwork) {

			// Check network connection
			if (!DialerShared.isConnected()) showToast(R.string.need_network);
			else if (DialerShared.isDataSaverRestricted()) {
				// Under data saver restrictions the user is sent to the data-saver settings
				// instead of starting a request.
				showToast(R.string.data_saver);
				openDataSaverSettings();
			} else {
				// Starts the service before the redirect request; a false return from
				// startRedirect produces a failure toast.
				DialerService.start(this);
				if (!OttProtocol.self().startRedirect()) showToast(R.string.request_failed);
				// Reveals the PIN panel only once and refreshes the phone field alongside it.
				if (m_viewNetwork.getVisibility() != View.VISIBLE) {
					m_viewNetwork.setVisibility(View.VISIBLE);
					showPhoneNum();
				}
			}
		} else if (view == m_pinReject) hidePin();
		else if (view == m_pinAccept) checkPin();
		else if (view == m_checkAccount) changePhoneAccounts();
		else if (view == m_checkDefAcct) changeDefaultAccount();
		else if (view == m_checkBattery) openBatteryExceptionSettings();
		else if (view == m_btnNext) wizardNext();
	}

	/**
	 * Button long click handler
	 * @param view Clicked view
	 * @return Handler status (call next handler or not)
	 */

	@Override
	public boolean onLongClick(View view) {
		// A long press on dismiss opens this app's system details page.
		if (view == m_dismiss) openDetailSettings();
		else if (view == m_btnNext) {
			// Countdown example with 3: presses show "3...", "2...", "1...", leaving 0; the next
			// long press saves debug_mode and recreates.
			if (m_longTaps <= 0) {
				OttLogger.i(TAG, "Switching to debug mode interface");
				m_debug = true;
				SharedPreferences.Editor editor = DialerShared.editor();
				editor.putBoolean("debug_mode", m_debug);
				editor.commit();
				recreate();
			} else showToast(m_longTaps-- + "...");
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	/**
	 * Callback to revert check box state
	 * @param buttonView Check box view
	 * @param isChecked Reverted checked state of the check box
	 */

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Undoes every toggle, which keeps the boxes as pure indicators; code changes their state
		// only through checkBox(), which detaches this listener first.
		buttonView.setChecked(!isChecked);
	}

	/**
	 * PIN text editor event handler
	 * @param view Edit view
	 * @param actionId Action ID
	 * @param event Key event (with code or repeat)
	 * @return Handler status (call next handler or not)
	 */

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only the Done action on the PIN field submits; returning false lets the input method do
		// its default handling as well.
		if (view == m_editPin && actionId == EditorInfo.IME_ACTION_DONE) checkPin();
		return false;
	}

	/**
	 * Apply brand logo and background
	 */

	@Override
	public int setBranding() {
		// Passes both global buttons to the inherited branding routine and returns its result.
		return setBranding(m_dismiss, m_btnNext);
	}

	/**
	 * Create options menu
	 * @param menu Option menu to fill
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Debug mode always shows the menu. In wizard mode it appears only on the ACCT_DEF,
		// SUCCESS or SYSTEM steps, and only if s_settings is set or battery optimisation is
		// active; returning false suppresses it.
		boolean show;
		if (!m_debug) {
			if (s_settings || DialerShared.isBatteryOptimized())
				show = (m_step == STEP_ACCT_DEF || m_step == STEP_SUCCESS || m_step == STEP_SYSTEM);
			else show = false;
		} else show = true;
		if (show) getMenuInflater().inflate(R.menu.dialer, menu);
		return show;
	}

	/**
	 * Options menu action handling
	 * @param item Clicked item
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Unknown ids go to the superclass, which decides the return value.
		if (id == R.id.act_settings) startActivity(new Intent(this, SettingsActivity.class));
		else if (id == R.id.act_issue) startActivity(new Intent(this, IssueActivity.class));
		else if (id == R.id.act_battery) openBatteryExceptionSettings();
		else return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Request for permissions not yet granted (ignore same permissions requested at the same time)
	 * @param background Requesting in background or in UI thread
	 * @return State number (PERM_* constant)
	 */

	private int requestPermissions(final boolean background) {
		// The m_requesting check and the needPermission lookup share one synchronized block, so
		// two callers can't both pass the busy test.
		final String[] request;
		synchronized (this) {
			if (m_requesting) return PERM_BUSY;
			// needPermission returns null when everything in PERM_REQUESTED is already granted.
			if ((request = needPermission(PERM_REQUESTED)) == null) return PERM_AVAILABLE;
			m_requesting = true;
		}
		// Activity.requestPermissions returns as soon as the prompt is launched, so m_requesting
		// is cleared right after launch; the answer arrives later in onRequestPermissionsResult.
		if (background) new Thread(new Runnable() {
			@Override
			public void run() {
				requestPermissions(request, 0);
				synchronized (DialerActivity.this) {
					m_requesting = false;
				}
			}
		}).start();
		else {
			requestPermissions(request, 0);
			synchronized (this) {
				m_requesting = false;
			}
		}
		// Callers such as wizardNext rely on this value to wait for the permission callback
		// instead of re-evaluating the step at once.
		return PERM_REQUESTING;
	}

	/**
	 * Check PIN code from input field
	 */

	private void checkPin() {
		// Quietly returns when there is no PIN field or it is empty, so an empty Done or Next
		// press sends nothing.
		if (m_editPin == null) return;
		String pin = m_editPin.getText().toString();
		if ("".equals(pin)) return;
		checkPin(pin);
	}

	/**
	 * Check PIN code from string
	 * @param pin PIN text
	 */

	public void checkPin(String pin) {
		// The panel is hidden before the request, and a request that cannot be sent is reported in
		// the status line.
		hidePin();
		if (!OttProtocol.self().checkPin(pin, getMSISDN())) setStatus(R.string.request_failed);
	}

	/**
	 * Hide PIN authentication interface
	 * @param clearPin Clear PIN input field
	 */

	private void hidePin(boolean clearPin) {
		// Collapses the PIN panel; clearPin decides whether the typed code is kept.
		if (m_viewNetwork != null) m_viewNetwork.setVisibility(View.GONE);
		if (m_editPin == null) return;
		if (clearPin) m_editPin.setText("");

		// Remove focus from the pin editor
		m_editPin.setFocusableInTouchMode(false);
		m_editPin.setFocusable(false);
		// clearFocus runs while the editor is unfocusable, so focus cannot settle back on it;
		// focusability is then restored so it can be tapped again.
		m_editPin.clearFocus();
		m_editPin.setFocusableInTouchMode(true);
		m_editPin.setFocusable(true);
	}

	/**
	 * Hide PIN authentication interface
	 */

	private void hidePin() {
		hidePin(false);
	}

	/**
	 * Save phone number
	 * @param phone Specified phone number
	 */

	public void setPhoneNum(final String phone) {
		// Null or empty numbers are ignored; the field update is posted to the UI thread, and the
		// cursor is placed at the end.
		if (phone != null && !phone.isEmpty()) {
			m_userPhone = phone;

			// Show the phone number
			if (m_txtPhone != null) runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_txtPhone.setText(m_userPhone);
					m_txtPhone.setSelection(m_txtPhone.getText().length());
				}
			});
		}
	}

	/**
	 * Show or hide phone number widget
	 * @param show Show on hide the widget
	 */

	private void showPhoneNum(boolean show) {
		// Does nothing when the layout has no phone panel.
		if (m_viewPhone == null) return;
		if (show) {
			if (m_txtPhone != null) {
				if (m_userPhone != null) m_txtPhone.setText(m_userPhone);
				else m_txtPhone.requestFocus();
				m_txtPhone.setSelection(m_txtPhone.getText().length());
			}
			m_viewPhone.setVisibility(View.VISIBLE);
		} else m_viewPhone.setVisibility(View.GONE);
	}

	/**
	 * Show or hide possible phone number in EditText
	 */

	public void showPhoneNum() {
		// Posted to the UI thread so it can be called from any thread; DialerShared.getShowMSISDN
		// decides visibility.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPhoneNum(DialerShared.getShowMSISDN());
			}
		});
	}

	/**
	 * Show current WiFi signal level
	 */

	private void showWifiRssi() {
		if (m_txtRssi == null) return;
		int rssi = DialerShared.getWifiRssi();
		// Only negative readings are shown, next to DialerShared.getMinWifiRssi; zero or positive
		// hides the text. The method reposts itself every 5000 ms on the main looper, so once
		// started it keeps refreshing until onDestroy.
		if (rssi < 0) {
			m_txtRssi.setText("WiFi RSSI: " + rssi + " / " + DialerShared.getMinWifiRssi());
			m_txtRssi.setVisibility(View.VISIBLE);
		} else m_txtRssi.setVisibility(View.GONE);

		// Schedule recurring RSSI update, one at a time
		m_handler.removeCallbacks(m_rssiUpdate);
		m_handler.postDelayed(m_rssiUpdate, 5000L);
	}

	/**
	 * Update current page hint icon
	 * @param icon Specified hint icon
	 */

	private void setPageHint(Icon icon) {
		// A null icon leaves the image from the layout in place.
		if (m_wizImage != null && icon != null) m_wizImage.setImageIcon(icon);
	}

	/**
	 * Update current page hint icon
	 * @param resid Specified hint icon resource ID
	 */

	private void setPageHint(int resid) {
		// Resource 0, returned by getImageRes on non-account steps, means no hint.
		if (resid != 0) setPageHint(Icon.createWithResource(this, resid));
	}

	/**
	 * Show status text in UI (when possible) or show toast message
	 * @param s Displayed text
	 * @param allowToast Allow showing toast message
	 */

	public void setStatus(final CharSequence s, boolean allowToast) {
		// Null text is ignored. With a status view the text is set on the UI thread; without one a
		// long toast is shown, but only when allowToast is true.
		if (s == null) return;
		if (m_txtStatus != null) runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_txtStatus.setText(s);
			}
		});
		else if (allowToast) showToast(s, true);
	}

	/**
	 * Show status text in UI (when possible) or show toast message
	 * @param s Displayed text
	 */

	public void setStatus(final CharSequence s) { setStatus(s, true); }

	/**
	 * Show status text in UI (when possible) or show toast message
	 * @param resid Displayed text resource ID
	 * @param allowToast Allow showing toast message
	 */

	public void setStatus(int resid, boolean allowToast) {
		// Resource 0 becomes an empty string, which clears the status line; other strings go
		// through DialerShared.replacements and are rendered as HTML.
		setStatus((resid == 0)? "": Html.fromHtml(DialerShared.replacements(getString(resid))), allowToast);
	}

	/**
	 * Show status text in UI (without toast message)
	 * @param resid Displayed text resource ID
	 */

	public void setStatus(int resid) { setStatus(resid, false); }

	/**
	 * Set current page static instructions from resource
	 * @param resid Displayed text resource ID
	 */

	private void setInstructions(int resid) {
		// Instructions update only for a non-zero resource, but the policy and settings texts
		// below refresh on every call.
		if (resid != 0 && m_txtInstructions != null)
			m_txtInstructions.setText(Html.fromHtml(DialerShared.replacements(getString(resid))));
		if (m_txtPolicy != null) {
			// Wraps the policy label in an anchor; LinkMovementMethod makes the link clickable.
			m_txtPolicy.setText(Html.fromHtml(
				"<a href=\"" +
				DialerShared.replacements(getString(R.string.policy_url), true) +
				"\">" + DialerShared.replacements(getString(R.string.priv_policy)) +
				"</a>"));
			m_txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		}
		if (m_txtSettings != null) {
			// Collects one warning per active problem, separated by "<br/>"; for example, no
			// network plus data saver gives need_network<br/>data_saver.
			String info = "";
			if (!DialerShared.isConnected()) info += getString(R.string.need_network);
			if (DialerShared.isBackgroundRestricted()) {
				if (info.length() > 0) info += "<br/>";
				info += getString(R.string.app_restricted);
			}
			if (DialerShared.isDataSaverRestricted()) {
				if (info.length() > 0) info += "<br/>";
				info += getString(R.string.data_saver);
			}
			if (DialerShared.isBatteryOptimized()) {
				if (info.length() > 0) info += "<br/>";
				info += getString(R.string.batt_optim);
			}
			if (info.length() > 0) {
				// With no separate more-info view, the warnings themselves become the settings
				// link; otherwise they stay plain text and the link goes into m_txtMoreInfo.
				String text = m_txtMoreInfo == null ? "<a href=\"" +
					DialerShared.replacements(getString(R.string.settings_url), true) +
					"\">" + DialerShared.replacements(info) + "</a>": info;
				m_txtSettings.setText(Html.fromHtml(text));
				m_txtSettings.setMovementMethod(LinkMovementMethod.getInstance());
				m_txtSettings.setVisibility(View.VISIBLE);
			} else {
				// With no warnings collected the settings text is hidden, though the more-info
				// link is still filled in.
				Log.d(TAG, "Hiding Settings link");
				m_txtSettings.setVisibility(View.GONE);
			}
			if (m_txtMoreInfo != null) {
				m_txtMoreInfo.setText(Html.fromHtml(
					"<a href=\"" +
					DialerShared.replacements(getString(R.string.settings_url), true) +
					"\">" + DialerShared.replacements(getString(R.string.more_info)) +
					"</a>"));
				m_txtMoreInfo.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Show short duration toast
	 * @param resid Displayed text resource ID
	 */

	private void showToast(final int resid) {
		// Posts to the UI thread so callers on any thread can show a toast.
		final DialerActivity act = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Looper.myLooper() == null) Looper.prepare();
				Toast.makeText(act, resid, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Show toast message from this activity
	 * @param s Displayed text
	 * @param longLength Toast length (short or long)
	 */

	private void showToast(final CharSequence s, final boolean longLength) {
		final DialerActivity act = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Looper.myLooper() == null) Looper.prepare();
				Toast.makeText(act, s, longLength? Toast.LENGTH_LONG: Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Show short duration toast
	 * @param s Displayed text
	 */

	public void showToast(final CharSequence s) { showToast(s, false); }

	/**
	 * Get check box view and initialize it
	 * @param id Resource ID of the check box
	 * @return Check box view (or null is resource if missing)
	 */

	private CheckBox getCheckBox(int id) {
		// Returns null when the id is not in the current layout; found boxes receive both the
		// click action and the revert-on-toggle listener.
		CheckBox box = findViewById(id);
		if (box != null) {
			box.setOnClickListener(this);
			box.setOnCheckedChangeListener(this);
		}
		return box;
	}

	/**
	 * Set check box state but ignored change listener
	 * @param box Check box view
	 * @param check Check box state
	 */

	private void checkBox(CheckBox box, boolean check) {
		if (box == null) return;
		// The listener is detached around setChecked so onCheckedChanged does not undo this
		// programmatic change.
		box.setOnCheckedChangeListener(null);
		box.setChecked(check);
		box.setOnCheckedChangeListener(this);
	}

	/**
	 * Check permissions and registered account
	 * @return All required permissions granted
	 */

	private boolean checkPermissions() {
		// Refreshes every indicator from live state; in debug mode authChanged also calls this.
		checkBox(m_checkDebug, m_debug);
		checkBox(m_checkCarrier, DialerShared.isCarrierApp() || isSystemApp());
		checkBox(m_checkIdentity, DialerShared.getIMSI() != null);
		checkBox(m_checkNetwork, OttProtocol.self().ready());
		if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {

			// Check if the registered account is default for the phone number
			boolean enabled = DialerShared.isAccountEnabled();
			boolean isDefault = DialerShared.isDefaultAccount();
			// An account that is neither enabled nor default is unregistered before being
			// registered again.
			if (!enabled && !isDefault) DialerShared.unregisterAccount();
			// The account boxes are updated only when registration succeeds; otherwise they keep
			// their previous state.
			if (DialerShared.registerAccount(this)) {
				checkBox(m_checkAccount, enabled);
				checkBox(m_checkDefAcct, isDefault);
			}
		}
		checkBox(m_checkBattery, DialerShared.isBatteryOptimized());
		// The result reflects DialerShared.hasRequiredPermissions, not the full PERM_REQUESTED
		// list.
		boolean allow = DialerShared.hasRequiredPermissions(this);
		checkBox(m_checkPermissions, allow);
		return allow;
	}

	/**
	 * Register the account and ask user to enable it when disabled
	 */

	private void setMeDefault() {
		// Enablement is read before unregistering, because unregistering changes it.
		boolean enabled = DialerShared.isAccountEnabled();

		// Unregister disabled account to show selection dialog
		if (!enabled) DialerShared.unregisterAccount();

		// Register account
		if (!DialerShared.registerAccount(this)) return;

		// Change phone account
		if (!enabled) changePhoneAccounts();
	}

	/**
	 * Get layout resource to use for current step
	 * @return Layout resource ID
	 */

	private int getLayoutRes() {
		// Debug mode always uses the single troubleshooting layout, whatever the step.
		if (m_debug) return R.layout.dialer;
		else {
			// Wizard pages are locked to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			switch (m_step) {
			case STEP_WELCOME:
				return R.layout.wiz_welcome;
			case STEP_PERMS:
				return R.layout.wiz_permission;
			case STEP_AUTH:
				return R.layout.wiz_authenticate;
			case STEP_ACCT_BOTH:
			case STEP_ACCT_REG:
			case STEP_ACCT_DEF:
				return R.layout.wiz_account;
			case STEP_CONTACT:
				return R.layout.wiz_contact;
			case STEP_SUCCESS:
			case STEP_CONTACTED:
				return R.layout.wiz_success;
			case STEP_SYSTEM:
				return R.layout.wiz_system;
			// STEP_FAILURE and STEP_STARTING both fall here.
			default:
				return R.layout.wiz_failure;
			}
		}
	}

	/**
	 * Get image resource to use for current step
	 * @return Image resource ID or 0 to disable
	 */

	private int getImageRes() {
		// Only the three account steps have a hint image; 0 leaves the layout's image unchanged.
		switch (m_step) {
		case STEP_ACCT_BOTH:
			return R.drawable.img_acct_both;
		case STEP_ACCT_REG:
			return R.drawable.img_acct_enable;
		case STEP_ACCT_DEF:
			return R.drawable.img_acct_default;
		default:
			return 0;
		}
	}

	/**
	 * Get description resource to use for current step
	 * @return Description resource ID
	 */

	private int getDescriptionRes() {
		// 0 makes setInstructions leave the instruction text as the layout defines it.
		switch (m_step) {
		case STEP_WELCOME:
			return R.string.step_welcome;
		case STEP_SUCCESS:
			return R.string.step_success;
		case STEP_FAILURE:
			return R.string.step_failure;
		case STEP_PERMS:
			return R.string.step_permissions;
		case STEP_AUTH:
			return R.string.step_authenticate;
		case STEP_ACCT_BOTH:
			return R.string.step_acct_both;
		case STEP_ACCT_REG:
			return R.string.step_acct_enable;
		case STEP_ACCT_DEF:
			return R.string.step_acct_default;
		case STEP_CONTACT:
			return R.string.step_contact;
		case STEP_CONTACTED:
			return R.string.step_contacted;
		case STEP_SYSTEM:
			return R.string.step_system;
		default:
			return 0;
		}
	}

	/**
	 * Perform the action of the Next button for current wizard step
	 */

	private void wizardNext() {
		// Each step maps to one action; steps needing the system's answer rely on onActivityResult
		// or the permission callback to call wizardUpdate.
		switch (m_step) {
		case STEP_CONTACTED:
		case STEP_FAILURE:
		case STEP_SUCCESS:
			finish();
			break;
		case STEP_WELCOME:
			// Leaving the welcome page clears the first-run flag in memory and in preferences, so
			// wizardStep moves past STEP_WELCOME.
			m_setup = false;
			SharedPreferences.Editor editor = DialerShared.editor();
			editor.putBoolean("auto_setup", false);
			editor.commit();
			wizardUpdate();
			break;
		case STEP_PERMS:
			// When nothing was launched (busy or already granted) the step is re-evaluated now;
			// otherwise onRequestPermissionsResult does it.
			if (requestPermissions(false) != PERM_REQUESTING) wizardUpdate();
			break;
		case STEP_AUTH:
			// Called for its side effect of normalising the typed number in the field.
			getMSISDN();
			DialerService.start(this);
			// Under data saver restrictions the settings screen opens and no PIN is sent.
			if (DialerShared.isDataSaverRestricted()) openDataSaverSettings();
			else {
				checkPin();
				wizardUpdate();
			}
			break;
		case STEP_ACCT_BOTH:
		case STEP_ACCT_REG:
			changePhoneAccounts();
			break;
		case STEP_ACCT_DEF:
			changeDefaultAccount();
			break;
		case STEP_CONTACT:
			// The typed name and phone are read first; both must be non-empty before the contact
			// request is sent.
			if (m_txtName != null) m_userName = m_txtName.getText().toString();
			if (m_txtPhone != null) m_userPhone = m_txtPhone.getText().toString();
			if (!(m_userName == null || m_userName.isEmpty())) {
				if (!(m_userPhone == null || m_userPhone.isEmpty())) {
					if (!OttProtocol.self().startContact(m_userName, m_userPhone, m_operName, m_operMail))
						setStatus(R.string.request_failed);
					// This break skips the missing-data message below, even when the request
					// fails.
					break;
				}
			}
			setStatus(R.string.missing_user_data);
			break;
		case STEP_SYSTEM:
			// Restrictions lead to the data-saver screen; otherwise general settings open for a
			// result, which triggers wizardUpdate on return.
			if (DialerShared.isBackgroundRestricted() || DialerShared.isDataSaverRestricted()) openDataSaverSettings();
			else startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
			break;
		}
	}

	/**
	 * Recreate activity asynchronously
	 */

	private void asyncRecreate() {
		// recreate runs on the main thread after the caller returns, which lets callbacks from
		// other threads request it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				recreate();
			}
		}, 1);
	}

	/**
	 * Switch to next installation step when possible
	 */

	private void wizardUpdate() {
		// Debug mode never moves between wizard pages.
		if (m_debug) return;
		int step = wizardStep();
		// Same step: only the page content refreshes, with hints enabled. Changed step: the
		// activity is rebuilt with the new layout.
		if ((m_unchanged = (step == m_step))) {
			wizardInit(true);
			showWifiRssi();
		} else {
			Log.d(TAG, "Wizard step changed " + m_step + " -> " + step);
			asyncRecreate();
		}
	}

	/**
	 * Evaluate current wizard step
	 * @return New wizard step
	 */

	private int wizardStep() {
		// The first matching condition wins. For example, with setup done, no failure or contact,
		// permissions granted and the protocol not ready, the result is STEP_AUTH.
		if (m_setup) return STEP_WELCOME;
		else if (m_failure != null) return STEP_FAILURE;
		else if (m_operName != null) return (m_operMail != null)? STEP_CONTACT: STEP_CONTACTED;
		else if (!DialerShared.hasRequiredPermissions(this)) return STEP_PERMS;
		else if (!OttProtocol.self().ready()) return STEP_AUTH;
		else if (DialerShared.hasAccountUI()) {
			if (!DialerShared.isAccountEnabled()) return STEP_ACCT_REG;
			else if (!DialerShared.isDefaultAccount()) return STEP_ACCT_DEF;
		}
		else if (!DialerShared.isAccountEnabled() || !DialerShared.isDefaultAccount()) return STEP_ACCT_BOTH;
		// Background restriction, data saver or no connection leave the user on STEP_SYSTEM;
		// otherwise the wizard reports success.
		return (DialerShared.isBackgroundRestricted() || DialerShared.isDataSaverRestricted() ||
			!DialerShared.isConnected())? STEP_SYSTEM: STEP_SUCCESS;
	}

	/**
	 * Initialize current activity step in wizard mode
	 * @param status Set UI status
	 */

	private void wizardInit(boolean status) {
		// Clears the status line first, so each page starts from its own messages.
		setStatus(0);
		switch (m_step) {
		case STEP_AUTH:
			// On the authentication page, a missing IMSI is explained first, either the lacking
			// permission or an unready SIM, and those cases send no request.
			if (m_editPin != null) m_editPin.setVisibility(View.VISIBLE);

			// Check phone number/network permission and setup
			if (DialerShared.getIMSI() == null) {
				if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
					setStatus(R.string.ident_needs_perm);
					break;
				}
				if (!DialerShared.isSimReady()) {
					setStatus(R.string.ident_from_sim);
					break;
				}
				showPhoneNum();
			}
			// Network problems are reported first. Without a service URL a redirect is requested;
			// once one exists, authentication starts with the normalised phone number.
			if (!DialerShared.isConnected()) setStatus(R.string.need_network);
			else if (DialerShared.isDataSaverRestricted()) setStatus(R.string.data_saver);
			else if (DialerShared.getServiceURL() == null) {
				DialerService.start(this);
				if (!OttProtocol.self().startRedirect()) setStatus(R.string.request_failed);
			} else if (!OttProtocol.self().startAuth(this, getMSISDN())) setStatus(R.string.request_failed);
			break;
		// Falls through to the default-account check when the account is already enabled.
		case STEP_ACCT_BOTH:
			if (status && !DialerShared.isAccountEnabled()) {
				setStatus(R.string.account_disabled);
				break;
			}
			// no break
		case STEP_ACCT_DEF:
			if (status && !DialerShared.isDefaultAccount()) setStatus(R.string.account_not_default);
			break;
		case STEP_ACCT_REG:
			if (status && !DialerShared.isAccountEnabled()) setStatus(R.string.account_disabled);
			break;
		case STEP_CONTACT:
			if (m_txtName != null && m_userName != null) m_txtName.setText(m_userName);
			if (m_txtPhone != null && m_userPhone != null) {
				m_txtPhone.setText(m_userPhone);
				m_txtPhone.setSelection(m_userPhone.length());
			}
			if (m_txtOper != null && m_operName != null) m_txtOper.setText(m_operName);
			break;
		case STEP_FAILURE:
			// Shows the stored failure text; setStatus ignores null.
			setStatus(m_failure);
			DialerService service = DialerService.self();
			if (service != null) service.setForeground(null); // Remove UI notification
			break;
		case STEP_PERMS:
			// The permission hint appears only when the user returns to this page with permissions
			// still missing.
			if (status) setStatus(R.string.need_permissions);
			break;
		}
	}

	/**
	 * Callback for authentication change
	 */

	public void authChanged() {
		// Posted to the UI thread; debug mode refreshes the indicators, and wizard mode
		// re-evaluates the step.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Looper.myLooper() == null) Looper.prepare();
				if (m_debug) {
					checkPermissions();

					// Hide pin on successful authentication
					if (OttProtocol.self().ready()) hidePin(true);
				} else wizardUpdate();
			}
		});
	}

	/**
	 * Callback to show error message and restart activity
	 * @param str Displayed failure text
	 */

	public void setFailure(final String str) {
		// Debug mode only shows a long toast. Wizard mode stores the text, which survives
		// recreation and selects STEP_FAILURE.
		if (m_debug) showToast(str, true);
		else {
			m_failure = str;
			asyncRecreate();
		}
	}

	/**
	 * Callback to show error message and restart activity
	 * @param resid Displayed text resource ID
	 */

	public void setFailure(int resid) {
		setFailure(getString(resid));
	}

	/**
	 * Callback to request user contact
	 * @param message Text shown in debugging mode
	 * @param name Contacted operator name
	 * @param mail E-mail of the operator or null when already contacted
	 */

	public void setContact(final String message, String name, String mail) {
		// A non-null mail leads to STEP_CONTACT, a null mail to STEP_CONTACTED; the user's name is
		// cleared, and the phone resets to the SIM MSISDN.
		if (m_debug) showToast(message, true);
		else {
			m_operName = name;
			m_operMail = mail;
			m_userName = null;
			m_userPhone = DialerShared.getSimMSISDN();
			asyncRecreate();
		}
	}

	/**
	 * Callback to switch to the contacted step
	 */

	public void setContact() {
		// Clearing only the mail keeps m_operName set, so the next evaluation yields
		// STEP_CONTACTED.
		if (!m_debug) {
			m_operMail = null;
			m_userName = null;
			m_userPhone = DialerShared.getSimMSISDN();
			asyncRecreate();
		}
	}

	/**
	 * Get valid MSISDN from input field
	 * @return MSISDN or null if not available or invalid
	 */

	public String getMSISDN() {

		// Get phone number string
		if (m_txtPhone != null) m_userPhone = m_txtPhone.getText().toString();
		// For example, "+12 (345) 6" drops '+' to give "12 (345) 6", then keeps the digits
		// "123456"; six digits pass, so the field shows "+123456" and "123456" is returned.
		if (m_userPhone != null) {

			// Validate input phone number
			String phone = m_userPhone;
			if (phone.startsWith("+")) phone = phone.substring(1);
			phone = phone.replaceAll("\\D+", "");
			// Fewer than MIN_MSISDN_LEN digits yields null and leaves the field text as typed.
			if (phone.length() < MIN_MSISDN_LEN) phone = null;
			else {

				// Show fixed phone number
				m_userPhone = "+" + phone;
				// The normalised number is written back to the field on the UI thread, with the
				// cursor at the end.
				final EditText edit = m_txtPhone;
				if (edit != null) {
					final String text = m_userPhone;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							edit.setText(text);
							edit.setSelection(text.length());
						}
					});
				}
			}
		  // Returned without the '+'; null for too-short input, or when neither field nor stored
		  // number exists.
		  return phone;
		}
		return null;
	}

	/**
	 * Check self permission (Android 6.0+)
	 * @param perm Checked permission
	 * @return Has permission
	 */

	public boolean hasPermission(String perm) {
		// A runtime check of this app's own grant.
		return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Check all self permissions (Android 6.0+)
	 * @param perms Array of checked permissions
	 * @return True if all required permissions are granted
	 */

	public boolean hasPermission(String[] perms) {
		// An empty array yields true.
		for (String str: perms) {
			if (!hasPermission(str)) return false;
		}
		return true;
	}

	/**
	 * Get list of needed permissions from list of permission pattern
	 * @param perms List of permission that may be not granted
	 * @return Array of not granted permissions or null if all permission are granted
	 */

	public String[] needPermission(String[] perms) {
		// Collects only the permissions not yet granted; returns null rather than an empty array
		// when none are missing.
		Vector<String> request = new Vector<>(5, 2);
		for (String str: perms) {
			if (!hasPermission(str)) request.add(str);
		}
		return request.size() == 0? null: request.toArray(new String[request.size()]);
	}

	/**
	 * Open user interface for phone account selection
	 */

	public void changePhoneAccounts() {

		// Open special system dialog with phone account settings
		try {
			// Opens the system telecom activity for enabling accounts, by explicit component, with
			// request code 7.
			startActivityForResult(new Intent()
				.setComponent(new ComponentName("com.android.server.telecom",
					"com.android.server.telecom.settings.EnableAccountPreferenceActivity")), 7);
		} catch (Exception e) {

			// Fall back to default account selection
			if (!(e instanceof ActivityNotFoundException)) e.printStackTrace();
			// Any launch failure falls back to the default-account picker; only errors other than
			// a missing activity print a stack trace.
			changeDefaultAccount();
		}
	}

	/**
	 * Open user interface for default phone account selection
	 */

	public void changeDefaultAccount() {
		// The result returns through onActivityResult, which re-evaluates the wizard.
		startActivityForResult(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS), 6);
	}

	/**
	 * Open system settings UI for this application
	 */

	public void openDetailSettings() {
		// NEW_TASK opens the settings page in its own task.
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Open system settings UI for data saving options
	 */

	public void openDataSaverSettings() {
		// Targets this package through a "package" URI.
		startActivity(new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
			Uri.fromParts("package", getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Open system settings UI for battery optimization options
	 */

	public void openBatteryExceptionSettings() {
		try {
			// Falls back to the general settings screen when the battery optimisation list cannot
			// be opened.
			startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 0);
		} catch (ActivityNotFoundException e) {
			startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
		}
	}

	/**
	 * Check system permissions
	 * @return System permission is granted
	 */

	public boolean isSystemApp() {
		// Holding MODIFY_PHONE_STATE is taken as the sign of a system app; the carrier indicator
		// in checkPermissions uses this.
		return hasPermission(Manifest.permission.MODIFY_PHONE_STATE);
	}
}
