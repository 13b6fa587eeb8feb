package com.mivetor.anchor.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.sip.SipStackStarter;
import com.mivetor.anchor.utils.CertificatePinner;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import unnamed.AndroidLogger;
import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.LocaleContextWrapper;
import unnamed.Logger;
import unnamed.MessageView;
import unnamed.NetworkQuality;
import unnamed.PermissionState;
import unnamed.ProgressTracker;
import unnamed.QualityMonitor;
import unnamed.SettingsStore;
import unnamed.StatusFlags;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * Runs three checks in order: internet, services, then network compatibility. Each check starts
 * only after the previous one succeeds, and the last result comes back through the MessageView
 * callbacks.
 */
public class ConnectivityActivity extends AppCompatActivity implements MessageView {
	private final String logTag = getClass().getSimpleName();
	private final Logger networkSource = new AndroidLogger();

	private QualityMonitor qualityMonitor;
	private ProgressTracker progressIndicator;

	private NetworkQuality networkQuality = NetworkQuality.UNKNOWN;

	// Set up all the fields for communicating the status of various components to the user
	@BindView(R.id.toolbarTitleContainer)
	LinearLayout llToolbarTitle;
	@BindView(R.id.toolbarTitle)
	TextView tvToolbarTitle;
	@BindView(R.id.toolbar)
	Toolbar vToolbar;

	@BindView(R.id.internetConnectionCheckCpv)
	CircularProgressView internetConnectionCheckCpv;
	@BindView(R.id.internetConnectionCheckImage)
	ImageView internetConnectionCheckImage;
	@BindView(R.id.internetConnectionCheckText)
	TextView internetConnectionCheckText;

	@BindView(R.id.ceerusServicesCheckCpv)
	CircularProgressView ceerusServicesCheckCpv;
	@BindView(R.id.ceerusServicesCheckImage)
	ImageView ceerusServicesCheckImage;
	@BindView(R.id.ceerusServicesCheckText)
	TextView ceerusServicesCheckText;

	@BindView(R.id.networkCompatibilityCheckCpv)
	CircularProgressView networkCompatibilityCheckCpv;
	@BindView(R.id.networkCompatibilityCheckImage)
	ImageView networkCompatibilityCheckImage;
	@BindView(R.id.networkCompatibilityCheckText)
	TextView networkCompatibilityCheckText;

	// Colours and icons used to show the state of the checks
	int redColor, greenColor, yellowColor, greyColor;
	Drawable tickIcon, closeIcon, checkingIcon;

	// The report of the services check and the file downloaded to measure the network quality
	private String servicesMessage = "Loading.";
	private String speedTestUrl = "https://connectivity-test.example/img/security-bg-fixed-01.jpg";

	@Inject
	ConnectivityHandler connectivityHandler;
	@Inject
	SipStackStarter sipRegistrar;
	@Inject
	NetworkManager networkTester;
	@Inject
	BackupManager serviceChecker;
	@Inject
	SettingsStore keyProvider;

	/**
	 * Counts the extra speed tests in the current run and is reset once a result is shown.
	 */
	private int retryCount = 0;
	private QualityListener qualityListener = new QualityListener();

	private int internetStatusMessageId = R.string.networkConnectivityChecksLoading;
	private String networkCompatibilityMessage = "Loading.";

	/**
	 * Written on the main thread but read by background tasks and delayed runnables, hence
	 * volatile. Every asynchronous step tests it before touching views.
	 */
	private volatile boolean isResumed = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Connect Dagger then use binding for all the views
		ComponentHolder.INSTANCE.getComponent().inject(this);
		// Injection comes first so the @Inject fields are set. Binding must follow setContentView
		// because the views are looked up in the inflated layout.
		setContentView(R.layout.activity_connectivity);
		ButterKnife.bind(this);

		// Pre-fetch the colours we will need
		redColor = getResources().getColor(R.color.ceerusRed);
		greenColor = getResources().getColor(R.color.green);
		yellowColor = getResources().getColor(R.color.yellow);
		greyColor = getResources().getColor(R.color.ceerusLightGrey);

		// Grab the icons we will need
		tickIcon = getResources().getDrawable(R.drawable.ic_tick);
		closeIcon = getResources().getDrawable(R.drawable.ic_close);
		checkingIcon = getResources().getDrawable(R.drawable.ic_connection_checking);

		// Get the network quality monitor & the progress indicator
		qualityMonitor = QualityMonitor.getInstance();
		progressIndicator = ProgressTracker.getInstance();
		// Started once here. The listener is only attached between onResume and onPause.
		qualityMonitor.start();

		// Set up the toolbar
		tvToolbarTitle.setText(getString(R.string.troubleshootConnectivityTitle));
		vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
		vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
		layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
		llToolbarTitle.setLayoutParams(layoutParams);
	}

	/**
	 * Tests the internet connectivity
	 */
	private void startInternetCheck() {
		// Without a network the download is skipped and the later checks never start.
		if (connectivityHandler.isNetworkConnected()) {
			// Check the speed to the test url
			new ConnectionCheckTask().execute(new String[]{speedTestUrl});
		} else {
			// Return NONE if there is no network connectivity as we can't get the quality
			updateInternetStatus(CheckStatus.NONE);
		}
	}

	/**
	 * Updates the view to show the internet connectivity status
	 *
	 * @param status One of the CheckStatus values describing how the test for internet access went
	 */
	private void updateInternetStatus(CheckStatus status) {
		// Render the check's status
		internetConnectionCheckCpv.setVisibility(View.GONE);
		internetConnectionCheckImage.setVisibility(View.VISIBLE);

		// Decide on - then set the appearance of the view based on the result of the test
		if (status.equals(CheckStatus.NONE)) {
			// Not connected (or couldn't reach the test server)
			internetConnectionCheckImage.setImageDrawable(closeIcon);
			internetConnectionCheckImage.setColorFilter(redColor);
			internetConnectionCheckText.setText(getString(R.string.unableToRegister));
			internetConnectionCheckText.setTextColor(redColor);
			// The later checks are not run in this case, so their texts explain why instead of
			// showing a result.
			ceerusServicesCheckText.setText(getString(R.string.unableToRegister));
			networkCompatibilityCheckText.setText(getString(R.string.unableToRegister));
		} else {
			// Show a tick in different colours depending on just how good the connection was
			if (status.equals(CheckStatus.SLOW)) {
				internetConnectionCheckImage.setImageDrawable(tickIcon);
				internetConnectionCheckImage.setColorFilter(yellowColor);
				internetConnectionCheckText.setText(R.string.internetConnectionSlow);
				internetConnectionCheckText.setTextColor(yellowColor);
			} else {
				internetConnectionCheckImage.setImageDrawable(tickIcon);
				internetConnectionCheckImage.setColorFilter(greenColor);
				internetConnectionCheckText.setText(R.string.good);
				internetConnectionCheckText.setTextColor(greenColor);
			}

			// Now test whether the services are online
			checkServices();
		}
	}

	private void checkServices() {
		// Perform the checks in another thread
		TaskRunner.execute(this, new BackgroundTask() {
			@Override
			public Object doInBackground() {
				return runChecks();
			}

			/**
			 * Runs the checks (this code runs inside a background thread)
			 *
			 * @return An object describing the results of the checks
			 */
			public CheckResults runChecks() {
				// Ask the service checker for the state of the services
				PermissionState permissions = serviceChecker.checkPermissions();

				// Separately, see if they are actually reachable
				boolean kmsIsReachable = permissions.getHasAccount() &&
						KeyManager.isUrlReachable(keyProvider.getKmsUrl());
				// Short-circuit evaluation: the KMS URL is probed only with an account, and the
				// SIP stack is started only with a phone.
				boolean sipIsReachable = permissions.getHasPhone() && sipRegistrar.startSip();
				StatusFlags reachability = new StatusFlags(kmsIsReachable, sipIsReachable);

				// Return a struct containing the results of our research
				return new CheckResults(permissions, reachability);
			}
		}, new TaskCallback<CheckResults>() {
			@Override
			public void onSuccess(Context context, CheckResults results) {
				// Construct a useful message (& return if the UI is no longer available)
				buildServiceReport(results);
				// The report is stored even when paused, so the services dialog always shows the
				// latest one. Only the views are left alone.
				if (!isResumed) return;

				// Given the data returned from the service checker, update the view
				updateServicesStatus(results.serviceStatus.areAllGranted(), results.reachability.isFullyOnline());
			}

			@Override
			public void onError(Context context, Exception e) {
				// Report the failure
				if (e != null) Crashlytics.logException(e);

				// Update the status of the view if is still available
				servicesMessage = "The Meridian service tests failed to run.";
				// The exception may be null, hence the guard above. The failure text replaces any
				// earlier report.
				if (!isResumed) return;
				updateServicesStatus(false, false);
			}
		});
	}

	/**
	 * Constructs a (somewhat) user-friendly report on the state of the services
	 *
	 * @param results The results returned by the service checker
	 */
	private void buildServiceReport(CheckResults results) {
		// Break down the result structure
		PermissionState serviceStatus = results.serviceStatus;
		StatusFlags reachability = results.reachability;

		// Construct a message describing the state of the various services
		StringBuilder builder = new StringBuilder();
		builder.append("The following services are reported online: ")
				.append("KMS: ").append(serviceStatus.getHasAccount() ? "yes" : "no").append(". ")
				.append("SIP: ").append(serviceStatus.getHasPhone() ? "yes" : "no").append(". ")
				.append("TURN: ").append(serviceStatus.getHasContacts() ? "yes" : "no").append(". ")
				.append("XMPP: ").append(serviceStatus.getHasNetwork() ? "yes" : "no").append(". ")
				.append("Additionally, ");

		// Act on the reachability of the KMS server
		if (reachability.isRunning()) {
			builder.append("the KMS server was successfully reached, and ");
		} else {
			builder.append("the KMS server could not be reached, and ");
		}

		// Act on the reachability of the SIP server
		if (reachability.isOnline()) {
			builder.append("the SIP server was successfully reached.");
		} else {
			builder.append("the SIP server could not be reached.");
		}

		// Store the message
		servicesMessage = builder.toString();
	}

	/**
	 * Updates the view to show the status of the services (& starts the network compatibility
	 * test when they are online and reachable)
	 *
	 * @param permissionsOk Indicates whether the service checker is reporting its services online
	 * @param reachabilityOk Indicates whether they were actually reachable
	 */
	private void updateServicesStatus(boolean permissionsOk, boolean reachabilityOk) {
		// Render the check's status
		ceerusServicesCheckCpv.setVisibility(View.GONE);
		ceerusServicesCheckImage.setVisibility(View.VISIBLE);

		// Decide on - then set the appearance of the view based on the result of the test
		if (permissionsOk && reachabilityOk) {
			// Everything checks out
			ceerusServicesCheckImage.setImageDrawable(tickIcon);
			ceerusServicesCheckImage.setColorFilter(greenColor);
			ceerusServicesCheckText.setText(R.string.online);
			ceerusServicesCheckText.setTextColor(greenColor);

			// Now test the network's compatibility
			runNetworkCompatibilityTest();
		}
		else if (permissionsOk) {
			// The server couldn't be reached
			ceerusServicesCheckImage.setImageDrawable(closeIcon);
			ceerusServicesCheckImage.setColorFilter(redColor);
			ceerusServicesCheckText.setText(R.string.servicesNotReachable);
			ceerusServicesCheckText.setTextColor(redColor);
			// Only the fully successful branch starts the compatibility test. In the other two
			// branches its row just names the reason it was skipped.
			networkCompatibilityCheckText.setText(getString(R.string.servicesNotReachable));
		}
		else {
			// One or more services are down
			ceerusServicesCheckImage.setImageDrawable(closeIcon);
			ceerusServicesCheckImage.setColorFilter(redColor);
			ceerusServicesCheckText.setText(getString(R.string.ceerusServicesOffline));
			ceerusServicesCheckText.setTextColor(redColor);
			networkCompatibilityCheckText.setText(getString(R.string.ceerusServicesOffline));
		}
	}

	/**
	 * Tells the network manager to test the compatibility of the current network, reporting the
	 * result back to this activity
	 */
	private void runNetworkCompatibilityTest() {
		// The result arrives later through showProgress, showMessage or hideProgress.
		networkTester.startWithCallback(this);
	}

	/**
	 * Updates the view to show the status of the test
	 * @param status The status of the test expressed as a CheckStatus enum value
	 */
	private void updateNetworkCompatibilityStatus(CheckStatus status) {
		// Render the check's status
		networkCompatibilityCheckCpv.setVisibility(View.GONE);
		networkCompatibilityCheckImage.setVisibility(View.VISIBLE);

		// Decide on - then set the appearance of the view based on the result of the test
		if (status.equals(CheckStatus.NONE)) {
			networkCompatibilityCheckImage.setImageDrawable(closeIcon);
			networkCompatibilityCheckImage.setColorFilter(redColor);
			networkCompatibilityCheckText.setText(R.string.networkNotCompatible);
			networkCompatibilityCheckText.setTextColor(redColor);
		}
		else if (status.equals(CheckStatus.SLOW)) {
			networkCompatibilityCheckImage.setImageDrawable(tickIcon);
			networkCompatibilityCheckImage.setColorFilter(yellowColor);
			networkCompatibilityCheckText.setText(R.string.networkRestrictive);
			networkCompatibilityCheckText.setTextColor(yellowColor);
		}
		else {
			networkCompatibilityCheckImage.setImageDrawable(tickIcon);
			networkCompatibilityCheckImage.setColorFilter(greenColor);
			networkCompatibilityCheckText.setText(R.string.good);
			networkCompatibilityCheckText.setTextColor(greenColor);
		}
	}

	@OnClick(R.id.contactSupport)
	void emailCeerusSupport() {
		// Send an email to support (use an intent & the user's email clients)
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type narrows the chooser to email apps. When none is installed, a toast is
		// shown instead.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.ceerusSupportEmail) });

		// Attempt to open an Intent.createChooser(), if the user has no email clients installed
		// then show a Toast UI prompting them to do so
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.emailCeerusSupport)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.noEmailClients, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.internetConnectionCheckText)
	void internetConnectionCheckStatusClicked() {
		showStatusDialogWithResource(R.string.internetConnectionText, internetStatusMessageId);
	}

	@OnClick(R.id.ceerusServicesCheckText)
	void ceerusServicesCheckStatusClicked() {
		showConfirmationDialog(R.string.ceerusServicesText, servicesMessage);
	}

	@OnClick(R.id.networkCompatibilityCheckText)
	void networkCompatibilityCheckStatusClicked() {
		showConfirmationDialog(R.string.networkCompatibilityText, networkCompatibilityMessage);
	}

	private void showStatusDialogWithResource(int titleText, int messageResource) {
		String messageText = getResources().getString(messageResource);
		showConfirmationDialog(titleText, messageText);
	}

	private void showConfirmationDialog(int titleText, String messageText) {
		// Only one status dialog is shown at a time. A previous one with the same tag is dismissed
		// first, allowing state loss so the dismissal cannot fail after state has been saved.
		ConfirmationDialogFragment prev = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
		if (prev!=null) {
			prev.dismissAllowingStateLoss();
		}

		ConfirmationDialogFragment cdf = new ConfirmationDialogFragment();
		cdf.setButtons(getString(R.string.ok), null, true);
		cdf.setTitleAndMessage(getString(titleText), messageText);
		cdf.show(getSupportFragmentManager(), "ConfirmationDF");
	}

	private void resetCheckingState() {
		// Draw a spinning icon for each of the three checks
		internetConnectionCheckCpv.setVisibility(View.VISIBLE);
		internetConnectionCheckImage.setVisibility(View.INVISIBLE);

		ceerusServicesCheckCpv.setVisibility(View.VISIBLE);
		ceerusServicesCheckImage.setVisibility(View.INVISIBLE);

		networkCompatibilityCheckCpv.setVisibility(View.VISIBLE);
		networkCompatibilityCheckImage.setVisibility(View.INVISIBLE);

		internetConnectionCheckText.setText(R.string.checking);
		internetConnectionCheckText.setTextColor(greyColor);

		ceerusServicesCheckText.setText(R.string.checking);
		ceerusServicesCheckText.setTextColor(greyColor);

		networkCompatibilityCheckText.setText(R.string.checking);
		networkCompatibilityCheckText.setTextColor(greyColor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;

		qualityMonitor.addListener(qualityListener);
		resetCheckingState();

		// Wait one second (to give the spinning indicators a chance to show their spin) then start
		// checking the internet connection quality
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The activity may have been paused during the one-second delay.
				if (!isResumed) return;
				startInternetCheck();
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so background work sees it as early as possible. The
		// download loop and the pending callbacks all test this flag.
		isResumed = false;
		super.onPause();

		qualityMonitor.removeListener(qualityListener);
	}

	@Override
	public void onBackPressed() {
		// Finishes directly without calling super. The flag is cleared first so pending work stops
		// updating views.
		isResumed = false;
		finish();
	}

	/**
	 * Picks the message shown when the internet status text is tapped. Any value other than the
	 * four grades, including UNKNOWN, maps to the unknown message.
	 */
	private void updateNetworkQuality(NetworkQuality networkQuality) {
		if (networkQuality == NetworkQuality.EXCELLENT) {
			internetStatusMessageId = R.string.networkQualityExcellent;
		} else if (networkQuality == NetworkQuality.GOOD) {
			internetStatusMessageId = R.string.networkQualityGood;
		} else if (networkQuality == NetworkQuality.MODERATE) {
			internetStatusMessageId = R.string.networkQualityModerate;
		} else if (networkQuality == NetworkQuality.POOR) {
			internetStatusMessageId = R.string.networkQualityPoor;
		} else {
			internetStatusMessageId = R.string.networkQualityUnknown;
		}
	}

	/**
	 * Attaches the base context in order to override the locale
	 * @param newBase The base context
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@Override
	public void showProgress() {
		// Each result callback detaches first so the manager reports only once. This one and
		// hideProgress both mark the network incompatible; this one also stores a STUN failure
		// text for the dialog.
		networkTester.clearCallback();
		networkCompatibilityMessage = "Your network compatibility is unknown. General STUN failure.";

		// Update the UI on the UI Thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateNetworkCompatibilityStatus(CheckStatus.NONE);
			}
		});
	}

	@Override
	public void showMessage(String message, boolean slow) {
		networkTester.clearCallback();
		// The manager's message is appended to "Your network ", so it reads as the rest of that
		// sentence.
		networkCompatibilityMessage = "Your network " + message;

		// Update the UI on the UI Thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// slow gives a yellow "restrictive" result, otherwise a green one.
				if (slow) {
					updateNetworkCompatibilityStatus(CheckStatus.SLOW);
				}
				else {
					updateNetworkCompatibilityStatus(CheckStatus.OK);
				}
			}
		});
	}

	@Override
	public void hideProgress() {
		networkTester.clearCallback();

		// Update the UI on the UI Thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Show the network as not compatible
				updateNetworkCompatibilityStatus(CheckStatus.NONE);
			}
		});
	}

	/**
	 * Only attached while resumed. Its value is overwritten by getQuality whenever a speed test
	 * completes.
	 */
	private class QualityListener implements QualityMonitor.Listener {
		@Override
		public void onQualityChanged(NetworkQuality connectionQuality) {
			// Remember the latest quality reported by the monitor
			networkQuality = connectionQuality;
		}
	}

	/**
	 * The possible outcomes of a check
	 */
	enum CheckStatus { NONE, SLOW, OK }

	/**
	 * A wrapper for the results of the services check
	 */
	private class CheckResults {
		public PermissionState serviceStatus;
		public StatusFlags reachability;

		/**
		 * A simple container for the results of the services check
		 * @param serviceStatus Indicates the state of the services reported by the service checker
		 * @param reachability Represents the reachability of the KMS and SIP servers
		 */
		public CheckResults(PermissionState serviceStatus, StatusFlags reachability) {
			this.serviceStatus = serviceStatus;
			this.reachability = reachability;
		}
	}

	// This AsyncTask downloads the test url in order to get a view of the network's performance
	private class ConnectionCheckTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Runs on the main thread. onSpeedTestComplete hides it again whatever the outcome.
			progressIndicator.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			return fetchTestUrl(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onSpeedTestComplete(result);
		}

		protected Void fetchTestUrl(String... params) {
			// Skips the download if the activity was paused before the task ran.
			if (!isResumed) return null;
			String stringUrl = params[0];

			// Fetch the given URL using HttpsURLConnection
			try {
				URL url = new URL(stringUrl);
				// The cast requires an https URL, which speedTestUrl is.
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setUseCaches(false);
				urlConnection.connect();
				// Pins are checked after connecting and before any of the body is read.
				CertificatePinner.verifyConnectionPins(urlConnection);
				InputStream inputStream = urlConnection.getInputStream();
				try {
					// Read the whole file while the activity is still resumed
					byte[] buffer = new byte[1024];
					// The bytes are discarded. The quality is taken from qualityMonitor
					// afterwards, so breaking off on pause only shortens the sample.
					while (inputStream.read(buffer) != -1) {
						if (!isResumed) break;
					}
				} finally {
					inputStream.close();
				}
			} catch (IOException e) {
				// non-fatal - the test is repeated while the network quality is unknown
			}
			return null;
		}

		protected void onSpeedTestComplete(Void result) {
			// Hidden before the pause check so the indicator is never left showing.
			progressIndicator.hide();
			if (!isResumed) return;

			// Grab the current network quality
			networkQuality = qualityMonitor.getQuality();

			// While the quality is still unknown, launch a new test, so long as we haven't hit the retry limit
			if (networkQuality == NetworkQuality.UNKNOWN && retryCount < 10) {
				// Up to 10 extra downloads run while the quality stays UNKNOWN. A new task is
				// needed each time because an AsyncTask executes only once.
				retryCount++;
				new ConnectionCheckTask().execute(speedTestUrl);
			} else {
				// Make sure the retry count accurately reflects the situation for next time
				retryCount = 0;

				// Update the text and tick/cross in the view based on the quality of the connection
				updateNetworkQuality(networkQuality);
				// UNKNOWN here means the retries ran out. POOR and MODERATE count as slow, and
				// every other grade counts as OK.
				if (networkQuality == NetworkQuality.UNKNOWN) {
					updateInternetStatus(CheckStatus.NONE);
				}
				else if (networkQuality == NetworkQuality.POOR || networkQuality == NetworkQuality.MODERATE) {
					updateInternetStatus(CheckStatus.SLOW);
				}
				else {
					updateInternetStatus(CheckStatus.OK);
				}
			}
		}
	}
}
