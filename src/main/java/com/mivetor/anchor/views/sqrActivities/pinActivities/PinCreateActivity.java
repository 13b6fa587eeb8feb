package com.mivetor.anchor.views.sqrActivities.pinActivities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;

/**
 * Sets the PIN that unlocks the app (after the first log-in of an account, or from the settings to
 * change it): the PIN is typed twice and its hash is kept in the account's security store. Back
 * leaves without setting one.
 */
public class PinCreateActivity extends PinBaseActivity implements TextView.OnEditorActionListener {

  private static final int MIN_PIN_LENGTH = 4;

  private EditText etPin;
  private EditText etRepeat;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_pin_create);

    etPin = (EditText) findViewById(R.id.a_pin_create_et);
    etRepeat = (EditText) findViewById(R.id.a_pin_create_et_repeat);
    etRepeat.setOnEditorActionListener(this);

    findViewById(R.id.a_pin_create_b_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        savePin();
      }
    });
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE
        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      savePin();
      return true;
    }
    return false;
  }

  private void savePin() {
    String pin = etPin.getText().toString();
    String repeat = etRepeat.getText().toString();

    if (pin.length() < MIN_PIN_LENGTH) {
      Toast.makeText(this, R.string.a_pin_create_too_short, Toast.LENGTH_SHORT).show();
      return;
    }
    if (!pin.equals(repeat)) {
      etRepeat.setText("");
      Toast.makeText(this, R.string.a_pin_create_mismatch, Toast.LENGTH_SHORT).show();
      return;
    }

    // Stores the hash of the PIN, replacing any earlier one.
    if (securityChecker.storePassword(pin)) {
      CeerusApplication.loggedIn = securityChecker.isOpen() && securityChecker.hasPassword();
      Toast.makeText(this, R.string.a_pin_create_saved, Toast.LENGTH_SHORT).show();
      setResult(RESULT_OK);
      finish();
    } else {
      Toast.makeText(this, R.string.a_pin_create_failed, Toast.LENGTH_SHORT).show();
    }
  }
}
