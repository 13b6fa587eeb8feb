/*
 * Facade over an injected StunTests and ConnectivityHandler. start runs the STUN tests, and pause,
 * stop and shutdown end them. shutdown also closes connectivity handling. One MediaControls
 * receives events from both.
 */
package com.mivetor.anchor.network;

import unnamed.ComponentHolder;
import unnamed.MediaControls;
import unnamed.MessageView;

public class NetworkManager {

  StunTests stunTests;

  ConnectivityHandler connectivityHandler;

  /**
   * Injection happens in the constructor, so both fields are set before any other method runs.
   */
  public NetworkManager() {
    ComponentHolder.INSTANCE.getComponent().inject(this);
  }

  public void start() {
    stunTests.start();
  }

  public void startWithCallback(MessageView callback) {
    stunTests.setCallback(callback);
    stunTests.start();
  }

  public void stop() {
    stunTests.stop();
  }

  public void onPause() {
    stop();
  }

  public void onStop() {
    stop();
  }

  public void shutdown() {
    stop();
    connectivityHandler.close();
  }

  public boolean isNetworkAvailable() {
    return connectivityHandler.isNetworkAvailable();
  }

  public void setConnectionEventReceiver(MediaControls mediaControls) {
    stunTests.setListener(mediaControls);
    connectivityHandler.setNetworkConnectionEventReceiver(mediaControls);
  }

  public void clearCallback() {
    stunTests.setCallback(null);
  }
}
