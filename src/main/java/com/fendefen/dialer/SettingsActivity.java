/*
 * Shows and edits call audio settings held by OttPhoneCall. There is a jitter-buffer maximum in a
 * text field, a fast-acceleration checkbox, and one true/false row for each name in
 * AUDIO_CONSTRAINTS and AUDIO_EXPERIMENTAL. OttPhoneCall.init runs before any value is read, and
 * each widget is then filled from the current value. Each widget writes back through its listener
 * on every change. Rows are added to the table below bold separator rows.
 */
package com.fendefen.dialer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.dialer.protocol.OttLogger;
import com.fendefen.dialer.protocol.OttPhoneCall;

public class SettingsActivity extends BrandActivity implements CompoundButton.OnCheckedChangeListener, TextWatcher {
  static final private String TAG = "OTT-ACT-SET";

  private TableLayout   m_table = null;
  private EditText      m_jbMax = null;
  private CheckBox      m_jbFast = null;
  private Button        m_dismiss = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This only logs the unexpected state; the screen still opens.
    if (null == DialerService.self()) {
      OttLogger.eStat(TAG, "Settings activity created while dialer is stopped!");
    }
    setContentView(R.layout.settings);
    m_table = findViewById(R.id.tblSettings);
    m_jbMax = findViewById(R.id.txtJbMax);
    m_jbMax.addTextChangedListener(this);
    m_jbFast = findViewById(R.id.checkJbFast);
    m_jbFast.setOnCheckedChangeListener(this);
    m_dismiss = (Button) getButton(R.id.btnDismiss);
    setBranding();

    // Called before the OttPhoneCall getters and before any BoolConstraint is built, because each
    // row reads its constraint state in its constructor.
    OttPhoneCall.init(this);
    m_jbMax.setText(String.valueOf(OttPhoneCall.jbMaxBuffers()));
    m_jbFast.setChecked(OttPhoneCall.jbFastAccel());

    m_table.addView(new TableSeparator(this, "-- Audio settings --"));
    for (int ii = 0; ii < OttPhoneCall.AUDIO_CONSTRAINTS.length; ii++) {
      m_table.addView(new BoolConstraint(this, OttPhoneCall.AUDIO_CONSTRAINTS[ii]));
    }
    m_table.addView(new TableSeparator(this, "-- Experimental --"));
    for (int ii = 0; ii < OttPhoneCall.AUDIO_EXPERIMENTAL.length; ii++) {
      m_table.addView(new BoolConstraint(this, OttPhoneCall.AUDIO_EXPERIMENTAL[ii]));
    }
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override public void onClick(View btn) {
    Log.d(TAG, "onClick");
    if (btn == m_dismiss) {
      finish();
    }
  }

  @Override public void afterTextChanged(Editable s) {
    // Only the jitter-buffer field registers this watcher, and the identity check limits the
    // handling to that field's Editable.
    if (s == m_jbMax.getText()) {
      try {
        int val = Integer.parseInt(s.toString());
        // Out-of-range input is clamped by rewriting the text, which fires afterTextChanged again
        // with the clamped value. For example, typing 0 sets "1" and the second pass stores 1,
        // while typing 150 ends up storing 99. The selection moves to the end of the new text.
        // Empty or non-numeric text throws NumberFormatException, which is only printed, so the
        // stored value stays as it was.
        if (val < 1) {
          m_jbMax.setText("1");
          m_jbMax.setSelection(1);
        } else if (val > 99) {
          m_jbMax.setText("99");
          m_jbMax.setSelection(2);
        } else {
          OttPhoneCall.jbMaxBuffers(val);
        }
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override public void onCheckedChanged(CompoundButton btn, boolean bChecked) {
    if (btn == m_jbFast) {
      OttPhoneCall.jbFastAccel(bChecked);
    }
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override public int setBranding() {
    return setBranding(m_dismiss, getString(R.string.settings_suffix));
  }

  /**
   * One table row for a named boolean constraint, with a true box and a false box of which at most
   * one is checked. When neither is checked, the constraint is unset.
   */
  private class BoolConstraint extends TableRow implements CompoundButton.OnCheckedChangeListener {
    private TextView       m_name;
    private CheckBox       m_true;
    private CheckBox       m_false;

    public BoolConstraint(Context context, String constraint) {
      super(context);
      int color = getResources().getColor(R.color.app_text_color, null);
      ColorStateList csl = new ColorStateList(
          new int[][]{new int[]{}},   // no state defined so always use color given
          new int[]{color});

      m_name = new TextView(context);
      m_name.setTextColor(color);
      m_name.setText(constraint);

      m_true = new CheckBox(context);
      m_true.setButtonTintList(csl);
      m_true.setText("true");
      m_true.setOnCheckedChangeListener(this);

      m_false = new CheckBox(context);
      m_false.setButtonTintList(csl);
      m_false.setText("false");
      m_false.setOnCheckedChangeListener(this);

      addView(m_name);
      addView(m_true);
      addView(m_false);

      // Set the initial state from the current constraints
      if (OttPhoneCall.hasConstraint(constraint, "true")) {
        // The listener is already attached here, so this setChecked fires onCheckedChanged and
        // writes the same state back through setBoolConstraint.
        m_true.setChecked(true);
      } else if (OttPhoneCall.hasConstraint(constraint, "false")) {
        m_false.setChecked(true);
      }
    }

    @Override public void onCheckedChanged(CompoundButton btn, boolean bChecked) {
      if (bChecked) {
        if (btn == this.m_true) {
          // Only one of true/false may be checked
          m_false.setOnCheckedChangeListener(null);
          m_false.setChecked(false);
          m_false.setOnCheckedChangeListener(this);
        } else if (btn == this.m_false) {
          m_true.setOnCheckedChangeListener(null);
          m_true.setChecked(false);
          m_true.setOnCheckedChangeListener(this);
        }
      }
      // The state is read from both boxes after the update. Checking true gives "true", checking
      // false gives "false", and unchecking the checked box gives null, which is passed to
      // setBoolConstraint.
      String name = m_name.getText().toString();
      String state = null;
      if (m_true.isChecked()) {
        state = "true";
      } else if (m_false.isChecked()) {
        state = "false";
      }
      OttPhoneCall.setBoolConstraint(name, state);
    }
  }

  /**
   * A non-interactive row holding one bold title, used to head each group of constraint rows.
   */
  private class TableSeparator extends TableRow {
    public TableSeparator(Context context, String title) {
      super(context);
      TextView txtTitle = new TextView(context);
      txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
      txtTitle.setText(title);
      addView(txtTitle);
    }
  }
}
