package com.mivetor.anchor.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;

import unnamed.AndroidLogger;
import unnamed.CallController;
import unnamed.CallLogger;
import unnamed.Contact;
import unnamed.ComponentHolder;
import unnamed.ContactManager;
import unnamed.ContactNameResolver;
import unnamed.GroupStore;
import unnamed.LifecycleCallbacks;
import unnamed.Logger;
import unnamed.MessageDatabaseHelper;
import unnamed.MessagingController;
import unnamed.SettingsStore;
import unnamed.TextMessageListener;

/**
 * Sticky service that restores the stored account's session on start and opens CallActivity for
 * incoming texts. ConnectionServiceMembersInjector fills the fields. Several field names differ
 * from their types: sessionManager is a SettingsStore and contactManager is a CallLogger.
 */
public class ConnectionService extends Service implements TextMessageListener, LifecycleCallbacks {
   // Service Injections
   ConnectionManager connectionManager;
   CallController pushHandler;
   KeyManager keyManager;
   NetworkManager networkClient;
   SettingsStore sessionManager;
   SecurityStateManager credentialStore;
   ContactManager groupManager;
   GroupStore presenceManager;
   CallLogger contactManager;
   MessagingController historyManager;
   ConnectivityHandler connectivity;

   private ContactNameResolver sessionBus;

   private final String tag = getClass().getSimpleName();
   private final Logger logger = new AndroidLogger();

   /**
    * Create
    */
   @Override
   public void onCreate() {
      // Must come first. Every later callback uses these fields, and they are null until injection
      // runs.
      ComponentHolder.INSTANCE.getComponent().inject(this);

      //Create our session bus
      sessionBus = new ContactNameResolver();

      logger.info(tag, "Service Created");
   }

   /**
    * On start command
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Registered on every start command, so this service receives onTextReceived callbacks.
      pushHandler.setTextListener(this);

      // Attach the connection service unless the login activity is active
      if (!LoginActivity.isActive()) {
         connectionManager.attachService(this);
      }

      // Get session credentials from intent if passed
      if (intent != null && intent.hasExtra("username") && intent.hasExtra("password")) {
         new Thread(new AccountLoginTask(intent.getStringExtra("username"), intent.getStringExtra("password"))).start();
      } else if (sessionManager.hasUsername()) {
         String username = sessionManager.getUsername();

         //Check if we need to require password setup if it has not been done for this account, or it is already required from user
         if (!sessionManager.hasPasswordRequired(username) || sessionManager.hasPasswordRequired(username) && !sessionManager.isPasswordRequired(username)) {
            if (!credentialStore.isOpen()) {
               credentialStore.open(getApplicationContext(), username);
            }

            if (credentialStore.hasPinStore()) {
               final String password = credentialStore.getPin();


               // A null or empty stored PIN counts as missing, so the account is flagged
               // password-required instead of logging in.
               if (password != null && !password.equals("")) {
                  // initSession runs on its own background-priority thread while AccountLoginTask
                  // runs on another. The two threads are not ordered against each other.
                  Thread loginThread = new Thread(new Runnable() {
                     @Override
                     public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        initSession(username, password);
                     }
                  });
                  loginThread.start();

                  new Thread(new AccountLoginTask(username, password)).start();
               } else {
                  sessionManager.setPasswordRequired(username, true);
               }
            } else {
               //password expected but not in credential store
               sessionManager.setPasswordRequired(username, true);
            }
         }
      }

      return START_STICKY; //Calling START_STICKY if killed will make the os restart the service and call oncreate again
   }

   @Override
   public void onStart2() {
      // An empty stored username is treated the same as having none.
      if (sessionManager.hasUsername() && !sessionManager.getUsername().equals("")) {
         String username = sessionManager.getUsername();

         //Check if we need to require password setup if it has not been done for this account, or it is already required from user
         if (!sessionManager.hasPasswordRequired(username) || sessionManager.hasPasswordRequired(username) && !sessionManager.isPasswordRequired(username)) {
            if (!connectivity.isInitialised()) {
               connectivity.initialise();
            }

            if (!credentialStore.isOpen()) {
               credentialStore.open(getApplicationContext(), username);
            }

            if (credentialStore.hasPinStore()) {
               final String password = credentialStore.getPin();


               if (password != null && !password.equals("")) {
                  Thread loginThread = new Thread(new Runnable() {
                     @Override
                     public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        initSession(username, password);

                        // password is a non-null String here, so String.valueOf returns it
                        // unchanged.
                        connectionManager.startSession(username, String.valueOf(password));
                     }
                  });
                  loginThread.start();

               } else {
                  sessionManager.setPasswordRequired(username, true);
               }
            } else {
               //password expected but not in credential store
               sessionManager.setPasswordRequired(username, true);
            }
         }
      }
   }

   /**
    * Init user session
    *
    * @param username String
    * @param password String
    */
   private void initSession(String username, String password) {
      //Open a message database
      MessageDatabaseHelper.getInstance(getApplicationContext(), password, username);

      // Each store below is opened only if it is not open yet, so repeated calls leave running
      // stores as they are. The password is passed to both the history store and the call logger.
      if (!presenceManager.isOpen()) {
         presenceManager.open(username);
      }

      if (!groupManager.isConnected()) {
         //initialise our group manager with the username
         groupManager.connect(username);
      }

      if (!historyManager.isStarted()) {
         //init history store
         historyManager.start3(password);
      }

      if (!contactManager.isRecording()) {
         contactManager.startRecording(password);
      }
   }

   /**
    * Marks the password of the stored user as required
    */
   @Override
   public void onResume2() {
      // Any resume marks the stored account as password-required. This blocks the automatic PIN
      // login in onStartCommand and onStart2 until the flag is cleared.
      if (sessionManager.hasUsername()) {
         sessionManager.setPasswordRequired(sessionManager.getUsername(), true);
      }
   }

   @Override
   public void onPause2() {

   }

   @Override
   public void onStop2() {

   }

   @Override
   public void onDestroy2() {

   }

   /**
    * When text received
    *
    * @param number incoming number
    */
   @Override
   public void onTextReceived(String number) {
      // Opens CallActivity as an incoming call from the sender. FLAG_ACTIVITY_NEW_TASK is required
      // to start an activity from a service context.
      Intent callIntent = new Intent(this, CallActivity.class);
      callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      callIntent.putExtra("callState", CallActivity.CallDirection.INCOMING.toString());
      callIntent.putExtra(Contact.ContactField.NUMBER.toString(), number);

      // Closes system dialogs, such as the notification shade, so the call screen is not hidden
      // behind them.
      sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
      startActivity(callIntent);
   }

   @Override
   public void onTextSent(String numbers) {

   }

   @Override
   public IBinder onBind(Intent intent) {
      // Returns no binder, so clients drive this service through start intents rather than
      // binding.
      return null;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {

   }

   /**
    * Destroy the service
    */
   @Override
   public void onDestroy() {
      logger.info(tag, "Service Destroyed");

      // Set before the restart check, so the flag is raised whichever branch runs.
      CeerusApplication.destroyed = true; //Set a global flag that this service has been destroyed

      // A restart destroys the service without tearing down the network or keys. The flag is
      // consumed here, so the next destroy does a full teardown.
      if (!CeerusApplication.restarting) {  //Not restarting the app, but destroying the service
         // keepAlive spares the network client and keys, but the connection below is still closed
         // unless it is DISCONNECTED.
         if (!CeerusApplication.keepAlive) {
            networkClient.shutdown();
            keyManager.reset();
         }

         if (!ConnectionManager.getState().equals(ConnectionManager.ConnectionState.DISCONNECTED)) {
            connectionManager.disconnect();
         }
      } else { //Destroying this service while restarting
         CeerusApplication.restarting = false;
      }
   }

}
