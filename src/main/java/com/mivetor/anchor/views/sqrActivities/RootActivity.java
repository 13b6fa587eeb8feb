package com.mivetor.anchor.views.sqrActivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mivetor.anchor.CeerusApplication;
import com.mivetor.anchor.R;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.utils.CallController;
import com.mivetor.anchor.views.adapters.MainPagerAdapter;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.fragments.CallHistoryFragment;
import com.mivetor.anchor.views.fragments.ContactsFragment;
import com.mivetor.anchor.views.fragments.MessagesFragment;
import com.mivetor.anchor.views.fragments.SettingsFragment;
import com.mivetor.anchor.views.helpers.SlidingTabLayout;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;
import com.mivetor.anchor.views.widgets.dialpad.DialPadView;
import com.mivetor.anchor.views.widgets.dialpad.PhoneCallListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.Callbacks;
import unnamed.Contact;
import unnamed.Refreshable;
import unnamed.TutorialCallback;

/**
 * The main screen: tabs for contacts, recent calls, messages and settings. Tapping a row in the
 * first three tabs selects it and opens that tab's action menu over a dimmed list; the fragments
 * read the selection (selectedNumber, selectedName, selectedItemView, pendingContactNumber) when
 * an action is chosen.
 *
 * Without an open account store there is no signed-in user in this process, and the login screen
 * is shown instead; it signs in (with the stored password when there is one) and comes back here
 * with NO_PIN. Any other start of a signed-in user with a PIN asks for the PIN first, as does a
 * return from the background. MISSED_CALL opens the recent calls tab.
 */
public class RootActivity extends BaseActivity implements PhoneCallListener, Callbacks {

    /**
     * Page positions, in MainPagerAdapter's order.
     */
    private static final int PAGE_CONTACTS = 0;
    private static final int PAGE_CALL_HISTORY = 1;
    private static final int PAGE_MESSAGES = 2;
    private static final int PAGE_SETTINGS = 3;

    /**
     * True from onCreate to onDestroy of the latest instance that showed the main screen.
     */
    private static boolean isActive = false;

    RelativeLayout rlRoot;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView toolBarSubtitle;
    TextView toolbarNewContact;
    TextView toolbarNewMessage;
    TextView toolbarSignOut;
    SlidingTabLayout tabs;
    CoordinatorLayout coordinatorLayout;
    View vDimmingBackground;
    DialPadView dpvView;
    FloatingActionButton mainFab;

    private ViewPager pager;
    private Unbinder unbinder;

    /**
     * Number and name of the selected contact or call, read by the tabs' actions. The name is null
     * for a number that is not a contact.
     */
    public String selectedNumber;
    public String selectedName;
    /**
     * The selected row. Its tag is the row's position in the list.
     */
    public View selectedItemView;
    /**
     * The number of the last opened conversation whose sender is not a contact. On the way back
     * to the messages tab it is offered for adding as a contact.
     */
    public String pendingContactNumber;

    private boolean shown = false;
    private boolean registeredForEvents = false;
    private boolean tutorialShowing = false;

    /**
     * Given to every tab's action menu. An opened menu dims the list behind it; a closed one is
     * hidden again together with the dimming.
     */
    public final FloatingActionMenu.OnMenuToggleListener menuToggleListener = new FloatingActionMenu.OnMenuToggleListener() {
        @Override
        public void onMenuToggle(boolean opened) {
            View dimmingBackground = getCurrentDimmingBackground();
            if (opened) {
                if (dimmingBackground != null) {
                    dimmingBackground.setVisibility(View.VISIBLE);
                }
            } else {
                dismissDimmingBackground(dimmingBackground, true);
                hideFabMenus(true);
                pendingContactNumber = null;
                updateToolbar(pager.getCurrentItem());
            }
        }
    };

    /**
     * Click on a contact row. A contact who uses the app gets the full menu (call, video call,
     * message, group chat, details); one who doesn't (the row offers an invite) gets the
     * non-subscriber call menu. A row waiting for its delete confirmation does nothing.
     */
    public final View.OnClickListener initialsColors = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactsFragment page = findPage(ContactsFragment.class);
            TextView tvNumber = (TextView) v.findViewById(R.id.l_cc_tv_number);
            TextView tvName = (TextView) v.findViewById(R.id.l_cc_tv_name);
            TextView tvInvite = (TextView) v.findViewById(R.id.l_cc_tv_invite);
            if (page == null || tvNumber == null) {
                return;
            }
            String number = tvNumber.getText().toString();
            if (page.isContactInList(number)) {
                return;
            }

            selectItem(v, number, tvName != null ? tvName.getText().toString() : null);

            boolean subscriber = (tvInvite == null) || (tvInvite.getVisibility() != View.VISIBLE);
            showFabMenu(subscriber ? page.getFabMenuContacts() : page.getFabMenuNonSubscriber());
        }
    };

    /**
     * Click on a recent call. The menu offers call, video call and details, and adding the number
     * as a contact when it isn't one (the row then shows only the number). A group call row lists
     * several numbers and has nothing to call back, and a row waiting for its delete confirmation
     * does nothing.
     */
    public final View.OnClickListener cellListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallHistoryFragment page = findPage(CallHistoryFragment.class);
            TextView tvName = (TextView) v.findViewById(R.id.l_chc_tv_name);
            TextView tvNumber = (TextView) v.findViewById(R.id.l_chc_tv_number);
            if (page == null || tvName == null || tvNumber == null || !(v.getTag() instanceof Integer)) {
                return;
            }
            if (page.isDeletableAt((Integer) v.getTag())) {
                return;
            }
            boolean named = tvName.getVisibility() == View.VISIBLE;
            boolean numbered = tvNumber.getVisibility() == View.VISIBLE;
            if (named && numbered) {
                return;
            }

            selectItem(v, tvNumber.getText().toString(), named ? tvName.getText().toString() : null);

            FloatingActionButton addContact = page.getFabAddContactRecents();
            if (addContact != null) {
                if (named) {
                    addContact.hideButtonInMenu(false);
                } else {
                    addContact.showButtonInMenu(false);
                }
            }
            showFabMenu(page.getFabMenuCallHistory());
        }
    };

    /**
     * Click on a conversation: it opens. The number of a one-to-one conversation whose sender is
     * not a contact (the row shows only the number) is kept in pendingContactNumber.
     */
    public final View.OnClickListener listItemHelper = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessagesFragment page = findPage(MessagesFragment.class);
            if (page == null) {
                return;
            }
            selectedItemView = v;
            pendingContactNumber = null;
            if (!page.isGroupChatAt(v)) {
                TextView tvName = (TextView) v.findViewById(R.id.l_mc_tv_name);
                TextView tvNumber = (TextView) v.findViewById(R.id.l_mc_tv_number);
                if (tvName != null && tvNumber != null && tvName.getVisibility() != View.VISIBLE) {
                    pendingContactNumber = tvNumber.getText().toString();
                }
            }
            page.onChatItemClick(v);
        }
    };

    public static boolean isActive() {
        return isActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first so that BaseActivity finds the status bar view.
        setContentView(R.layout.activity_root);
        super.onCreate(savedInstanceState);

        if (!securityChecker.isOpen()) {
            Intent login = new Intent(this, LoginActivity.class);
            login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        shown = true;
        isActive = true;

        unbinder = ButterKnife.bind(this);

        setupPager();
        setupDialPad();

        AppLifecycleMonitor.getInstance().addListener(this);
        registeredForEvents = true;

        // A fresh start asks for the PIN unless the caller has just verified the user; a
        // recreated screen doesn't ask again.
        if (savedInstanceState == null && CeerusApplication.loggedIn
                && !getIntent().getBooleanExtra("NO_PIN", false)) {
            startActivity(new Intent(this, PinActivity.class));
            CeerusApplication.inBackground = false;
        }

        if (getIntent().getBooleanExtra("MISSED_CALL", false)) {
            pager.setCurrentItem(PAGE_CALL_HISTORY, false);
        }
        updateToolbar(pager.getCurrentItem());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (shown && intent.getBooleanExtra("MISSED_CALL", false)) {
            pager.setCurrentItem(PAGE_CALL_HISTORY, false);
        }
    }

    @Override
    protected void onResume() {
        // As in the chat screens: a return from the background asks for the PIN once.
        if (CeerusApplication.loggedIn && CeerusApplication.inBackground) {
            startActivity(new Intent(this, PinActivity.class));
            CeerusApplication.inBackground = false;
        }

        super.onResume();

        if (shown) {
            // Posted, so that on the first resume the pager has created its pages.
            pager.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && pager != null) {
                        refreshPage(pager.getCurrentItem());
                        offerPendingContact();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (registeredForEvents) {
            AppLifecycleMonitor.getInstance().removeListener(this);
            registeredForEvents = false;
        }
        if (shown) {
            isActive = false;
            unbinder.unbind();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (dpvView != null && dpvView.getVisibility() == View.VISIBLE) {
            hideDialPad();
            return;
        }
        if (isFabMenuVisible()) {
            hideFabMenus(true);
            dismissDimmingBackground(getCurrentDimmingBackground(), true);
            return;
        }
        if (pager != null && pager.getCurrentItem() == PAGE_CONTACTS) {
            ContactsFragment contacts = findPage(ContactsFragment.class);
            if (contacts != null && contacts.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests made by the fragments themselves are passed on to them here.
        super.onActivityResult(requestCode, resultCode, data);

        // 1003: a number was offered for adding as a contact (recent calls, messages or the
        // toolbar). The lists are reloaded so the new name shows.
        if (requestCode == 1003) {
            pendingContactNumber = null;
            if (resultCode == RESULT_OK) {
                refreshPage(pager.getCurrentItem());
            }
        }
    }

    //region Setup

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));
        // All four pages stay alive, so their lists keep their state and the row listeners can
        // always reach them.
        pager.setOffscreenPageLimit(3);

        tabs.setDistributeEvenly(true);
        tabs.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.root_tab_indicator));
        tabs.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Menus and dimming left open on the previous page are closed.
                hideAllFabMenus();
                hideDialPad();
                updateToolbar(position);
                refreshPage(position);
            }
        });

        // The shared dimming layer covers the screen while the dial pad or a tutorial is shown and
        // keeps touches from the views under it. A touch closes the dial pad.
        vDimmingBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !tutorialShowing) {
                    hideDialPad();
                }
                return true;
            }
        });
    }

    private void setupDialPad() {
        dpvView.setListener(this);
        dpvView.setVisibility(View.GONE);

        // The main button of the Contacts tab opens the dial pad over the dimmed screen.
        mainFab = (FloatingActionButton) findViewById(R.id.fab);
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFab.hide(false);
                vDimmingBackground.setVisibility(View.VISIBLE);
                dpvView.setVisibility(View.VISIBLE);
            }
        });
    }

    //endregion

    //region Pages

    /**
     * The tab's fragment of the given class, or null while it doesn't exist.
     */
    private <T extends Fragment> T findPage(Class<T> pageClass) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (pageClass.isInstance(fragment)) {
                    return pageClass.cast(fragment);
                }
            }
        }
        return null;
    }

    private Fragment getPage(int position) {
        switch (position) {
            case PAGE_CONTACTS:
                return findPage(ContactsFragment.class);
            case PAGE_CALL_HISTORY:
                return findPage(CallHistoryFragment.class);
            case PAGE_MESSAGES:
                return findPage(MessagesFragment.class);
            case PAGE_SETTINGS:
                return findPage(SettingsFragment.class);
            default:
                return null;
        }
    }

    /**
     * Tells the page that it is shown, so it reloads its list and shows its tutorial.
     */
    private void refreshPage(int position) {
        Fragment page = getPage(position);
        if (page instanceof Refreshable && page.isAdded()) {
            ((Refreshable) page).refresh();
        }
    }

    /**
     * Called by a page when it has been shown: its menu is closed, so the selection is dropped.
     */
    public void onPageShown() {
        selectedNumber = null;
        selectedName = null;
        selectedItemView = null;
        updateToolbar(pager.getCurrentItem());
    }

    /**
     * The title names the page; each page shows the toolbar action that belongs to it.
     */
    private void updateToolbar(int position) {
        int[] titles = new int[] {
                R.string.a_root_title_contacts,
                R.string.a_root_title_recent_calls,
                R.string.a_root_title_messages,
                R.string.a_root_title_settings
        };
        toolbarTitle.setText(titles[position]);
        toolbarNewContact.setVisibility(position == PAGE_CONTACTS ? View.VISIBLE : View.GONE);
        toolbarNewMessage.setVisibility(position == PAGE_MESSAGES ? View.VISIBLE : View.GONE);
        toolbarSignOut.setVisibility(position == PAGE_SETTINGS ? View.VISIBLE : View.GONE);
        // The dial pad's button belongs to the Contacts tab.
        if (position == PAGE_CONTACTS) {
            mainFab.show(false);
        } else {
            mainFab.hide(false);
        }
    }

    //endregion

    //region Action menus and dimming

    private void selectItem(View itemView, String number, String name) {
        selectedItemView = itemView;
        selectedNumber = number;
        selectedName = name;
    }

    /**
     * Shows a tab's hidden action menu and opens it; the toggle listener then dims the list.
     */
    private void showFabMenu(FloatingActionMenu menu) {
        if (menu == null) {
            return;
        }
        mainFab.hide(false);
        menu.setEnabled(true);
        menu.showMenu(false);
        menu.open(true);
    }

    /**
     * The action menus of the shown page.
     */
    private List<FloatingActionMenu> getCurrentFabMenus() {
        List<FloatingActionMenu> menus = new ArrayList<>();
        switch (pager != null ? pager.getCurrentItem() : -1) {
            case PAGE_CONTACTS: {
                ContactsFragment page = findPage(ContactsFragment.class);
                if (page != null) {
                    menus.add(page.getFabMenuContacts());
                    menus.add(page.getFabMenuNonSubscriber());
                }
                break;
            }
            case PAGE_CALL_HISTORY: {
                CallHistoryFragment page = findPage(CallHistoryFragment.class);
                if (page != null) {
                    menus.add(page.getFabMenuCallHistory());
                }
                break;
            }
            case PAGE_MESSAGES: {
                MessagesFragment page = findPage(MessagesFragment.class);
                if (page != null) {
                    menus.add(page.getFabMenuMessages());
                }
                break;
            }
            default:
                break;
        }
        return menus;
    }

    private View getCurrentDimmingBackground() {
        switch (pager != null ? pager.getCurrentItem() : -1) {
            case PAGE_CONTACTS: {
                ContactsFragment page = findPage(ContactsFragment.class);
                return page != null ? page.getDimmingBackground() : null;
            }
            case PAGE_CALL_HISTORY: {
                CallHistoryFragment page = findPage(CallHistoryFragment.class);
                return page != null ? page.getDimmingBackgroundCallHistory() : null;
            }
            case PAGE_MESSAGES: {
                MessagesFragment page = findPage(MessagesFragment.class);
                return page != null ? page.getDimmingBackground() : null;
            }
            default:
                return null;
        }
    }

    /**
     * True while an action menu of the shown page is on screen.
     */
    public boolean isFabMenuVisible() {
        for (FloatingActionMenu menu : getCurrentFabMenus()) {
            if (menu != null && !menu.isMenuHidden()) {
                return true;
            }
        }
        return false;
    }

    private void hideFabMenus(boolean animate) {
        for (FloatingActionMenu menu : getCurrentFabMenus()) {
            if (menu != null) {
                menu.setEnabled(false);
                menu.hideMenu(animate);
            }
        }
    }

    /**
     * Hides the action menus and dimming of every page, without animation.
     */
    private void hideAllFabMenus() {
        ContactsFragment contacts = findPage(ContactsFragment.class);
        CallHistoryFragment callHistory = findPage(CallHistoryFragment.class);
        MessagesFragment messages = findPage(MessagesFragment.class);
        List<FloatingActionMenu> menus = new ArrayList<>();
        List<View> dimmingBackgrounds = new ArrayList<>();
        if (contacts != null) {
            menus.add(contacts.getFabMenuContacts());
            menus.add(contacts.getFabMenuNonSubscriber());
            dimmingBackgrounds.add(contacts.getDimmingBackground());
        }
        if (callHistory != null) {
            menus.add(callHistory.getFabMenuCallHistory());
            dimmingBackgrounds.add(callHistory.getDimmingBackgroundCallHistory());
        }
        if (messages != null) {
            menus.add(messages.getFabMenuMessages());
            dimmingBackgrounds.add(messages.getDimmingBackground());
        }
        for (FloatingActionMenu menu : menus) {
            if (menu != null) {
                menu.setEnabled(false);
                menu.hideMenu(false);
            }
        }
        for (View dimmingBackground : dimmingBackgrounds) {
            dismissDimmingBackground(dimmingBackground, false);
        }
    }

    /**
     * Hides a dimming layer, fading it out when animate is true.
     */
    public void dismissDimmingBackground(final View dimmingBackground, boolean animate) {
        if (dimmingBackground == null || dimmingBackground.getVisibility() != View.VISIBLE) {
            return;
        }
        if (animate) {
            dimmingBackground.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    dimmingBackground.setVisibility(View.GONE);
                    dimmingBackground.setAlpha(1f);
                }
            });
        } else {
            dimmingBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Back on the messages tab after a conversation with someone who is not a contact, the
     * add-contact menu is offered for that number, unless it has become a contact meanwhile.
     */
    private void offerPendingContact() {
        if (pendingContactNumber == null || pager.getCurrentItem() != PAGE_MESSAGES) {
            return;
        }
        if (contactManager.hasContact(pendingContactNumber)) {
            pendingContactNumber = null;
            return;
        }
        MessagesFragment page = findPage(MessagesFragment.class);
        if (page != null) {
            showFabMenu(page.getFabMenuMessages());
        }
    }

    //endregion

    //region Tutorials

    /**
     * Shows the tutorial of a tab the first time the signed-in user opens it.
     */
    public void showTutorial(TutorialOverlay.TutorialType type) {
        if (tutorialShowing || isFinishing() || !shown) {
            return;
        }
        if (settingsStore.hasSetupStepDone(type, settingsStore.getUsername())) {
            return;
        }
        TutorialOverlay overlay = new TutorialOverlay(this, rlRoot, type);
        tutorialShowing = true;
        vDimmingBackground.setVisibility(View.VISIBLE);
        overlay.show(new TutorialCallback() {
            @Override
            public void onTutorialDismissed() {
                tutorialShowing = false;
                vDimmingBackground.setVisibility(View.GONE);
            }
        });
    }

    //endregion

    //region Calls

    /**
     * Calls the selected number, as a video call when video is true. The call is refused with a
     * message while the phone or the call screen is busy. The caller has checked the
     * subscription.
     */
    public void placeCall(boolean video) {
        if (selectedNumber == null) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int callState = (tm != null) ? tm.getCallState() : TelephonyManager.CALL_STATE_IDLE;
        boolean isInCall = (callState == TelephonyManager.CALL_STATE_OFFHOOK)
                || (callState == TelephonyManager.CALL_STATE_RINGING)
                || CallController.isMicrophoneInUse(this)
                || CallController.isCameraInUse();
        if (isInCall) {
            showToast(R.string.phoneCallActiveOutgoing);
            return;
        }

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("callState", CallActivity.CallDirection.OUTGOING.toString());
        intent.putExtra(Contact.ContactField.NUMBER.toString(), selectedNumber);
        if (video) {
            intent.putExtra("callMode", CallActivity.CallMode.VIDEO.toString());
        }
        startActivity(intent);
    }

    /**
     * The dial pad's call key. An empty number is ignored. As for every outgoing call, the
     * subscription is checked first.
     */
    @Override
    public void onCallRequested(final String number) {
        if (number == null || number.trim().isEmpty()) {
            return;
        }
        hideDialPad();
        final String username = settingsStore.getUsername();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean paying;
                try {
                    paying = backupManager.isUserPaying(username);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    showToast(R.string.isUserPayingFailed);
                    return;
                }
                final boolean isPaying = paying;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (isPaying) {
                            selectedNumber = number;
                            selectedName = null;
                            placeCall(false);
                        } else {
                            showSubscriptionExpired();
                        }
                    }
                });
            }
        }).start();
    }

    private void hideDialPad() {
        if (dpvView != null && dpvView.getVisibility() == View.VISIBLE) {
            dpvView.setVisibility(View.GONE);
            if (!tutorialShowing) {
                vDimmingBackground.setVisibility(View.GONE);
            }
            updateToolbar(pager.getCurrentItem());
        }
    }

    //endregion

    //region Toolbar actions

    void onClickToolbarNewContact() {
        Intent intent = new Intent(this, ContactDetailsActivity.class);
        intent.putExtra("extra_contact_details_add_new", true);
        startActivityForResult(intent, 1003);
    }

    void onClickToolbarNewMessage() {
        MessagesFragment page = findPage(MessagesFragment.class);
        if (page != null && page.isAdded()) {
            page.showNewMessageDialog();
        }
    }

    void onClickToolbarSignOut() {
        SettingsFragment page = findPage(SettingsFragment.class);
        if (page != null && page.isAdded()) {
            page.confirmSignOut();
        }
    }

    //endregion

    //region App foreground and background

    @Override
    public void onHide() {
        if (CeerusApplication.loggedIn && CeerusApplication.inBackground) {
            CeerusApplication.inBackground = false;
        }
    }

    @Override
    public void onComplete() {
        if (CeerusApplication.loggedIn) {
            CeerusApplication.inBackground = true;
        }
    }

    //endregion
}
