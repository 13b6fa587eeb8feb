package com.mivetor.anchor.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mivetor.anchor.R;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;

import unnamed.ComponentHolder;
import unnamed.LocaleContextWrapper;

/**
 * Entry to sign-up from the login screen. Signing up talks to the server at every step, so it
 * starts only with a network: then the account-type choice (WelcomeActivity) opens, which leads to
 * CreateAccountActivity or back to the login screen. Without a network the user is asked to check
 * the connection and stays on the login screen. RegisterInjector fills networkManager.
 */
public class RegisterActivity extends Activity {

  NetworkManager networkManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ComponentHolder.INSTANCE.getComponent().inject(this);

    if (networkManager.isNetworkAvailable()) {
      startActivity(new Intent(this, WelcomeActivity.class));
    } else {
      Toast.makeText(this, R.string.checkConnectionMessage, Toast.LENGTH_LONG).show();
    }
    finish();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
  }
}
