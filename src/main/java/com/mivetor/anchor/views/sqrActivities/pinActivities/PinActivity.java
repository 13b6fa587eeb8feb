package com.mivetor.anchor.views.sqrActivities.pinActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;

/**
 * Lock screen: the user enters the PIN to go on. A correct PIN finishes with RESULT_OK (which
 * LoginActivity waits for before it logs in with the stored password); a wrong one is refused.
 * After MAX_WRONG_PINS wrong PINs in a row, or when the user forgot the PIN, the stored account
 * must be signed in with its password again: LoginActivity opens with SKIP_PIN_ACTIVITY and the
 * REASON (TOO_MANY_WRONG_PINS or PIN_RESET). Without a PIN set there is nothing to check, and the
 * screen finishes with RESULT_OK at once.
 */
public class PinActivity extends PinBaseActivity implements TextView.OnEditorActionListener {

  private static final int MAX_WRONG_PINS = 5;

  /**
   * Wrong PINs in a row, kept for the whole process so that opening the screen again does not
   * start the count anew.
   */
  private static int wrongPins = 0;

  private EditText etPin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!securityChecker.hasPassword()) {
      setResult(RESULT_OK);
      finish();
      return;
    }

    setContentView(R.layout.activity_pin);

    etPin = (EditText) findViewById(R.id.a_pin_et);
    etPin.setOnEditorActionListener(this);

    findViewById(R.id.a_pin_b_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkPin();
      }
    });

    findViewById(R.id.a_pin_tv_forgot).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The PIN is dropped; the password sets up the account again.
        securityChecker.clearPassword();
        signInAgain("PIN_RESET");
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Back must not get past the lock: the task goes to the background instead.
    moveTaskToBack(true);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE
        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      checkPin();
      return true;
    }
    return false;
  }

  private void checkPin() {
    String pin = etPin.getText().toString();

    if (securityChecker.matchesPassword(pin)) {
      wrongPins = 0;
      setResult(RESULT_OK);
      finish();
      return;
    }

    etPin.setText("");
    wrongPins++;

    if (wrongPins >= MAX_WRONG_PINS) {
      wrongPins = 0;
      signInAgain("TOO_MANY_WRONG_PINS");
    } else {
      Toast.makeText(this, R.string.a_pin_wrong, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Marks the stored account as needing its password and replaces the app's screens with the
   * login screen, which shows why.
   */
  private void signInAgain(String reason) {
    String username = settingsStore.getUsername();
    if (!username.equals("")) {
      settingsStore.setPasswordRequired(username, true);
    }

    Intent intent = new Intent(this, LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("SKIP_PIN_ACTIVITY", true);
    intent.putExtra("REASON", reason);
    startActivity(intent);
    finish();
  }
}
