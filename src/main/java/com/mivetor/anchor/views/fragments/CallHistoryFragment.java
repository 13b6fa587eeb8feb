/*
 * Shows the call log as a list with a floating action menu for calling, video calling, adding or
 * viewing the selected number, plus swipe gestures that mark or unmark rows for deletion. Entries
 * are fetched from callLogService through TaskRunner, folded by groupMissedCalls and shown through
 * a newly built CallHistoryAdapter. refresh() registers the fragment with listenerRegistry for
 * status and contact changes, onDetach undoes that, and the listening flag keeps the registration
 * to one at a time. The needsLoad and lastCount fields are shared by onCreateView, refresh,
 * onStatusChanged and the load callback, and decide whether a load is forced or only accepted when
 * the log grew.
 */
package com.mivetor.anchor.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.views.adapters.CallHistoryAdapter;
import com.mivetor.anchor.views.adapters.SelectionListener;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.helpers.DividerItemDecoration;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.CallHistoryEntry2;
import unnamed.CallLogger;
import unnamed.Contact;
import android.support.v4.content.ContextCompat;
import unnamed.ComponentHolder;
import unnamed.ContactListener;
import unnamed.ContactManager;
import unnamed.MissedCallRegistry;
import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.PresenceCoordinator;
import unnamed.Refreshable;
import unnamed.SettingsStore;
import unnamed.StatusListener;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * Every cast of getActivity() to RootActivity means the host must be a RootActivity, or these
 * calls throw ClassCastException.
 */
public class CallHistoryFragment extends Fragment
        implements SelectionListener, StatusListener, ContactListener, Refreshable {
    @BindView(R.id.fabMenuCallHistory)
    FloatingActionMenu fabMenuCallHistory;
    @BindView(R.id.fabCallRecents)
    FloatingActionButton fabCallRecents;
    @BindView(R.id.fabVideoRecents)
    FloatingActionButton fabVideoRecents;
    @BindView(R.id.fabAddContactRecents)
    FloatingActionButton fabAddContactRecents;
    @BindView(R.id.dimmingBackgroundCallHistory)
    View dimmingBackgroundCallHistory;
    @BindView(R.id.callHistoryListView)
    RecyclerView recyclerView;
    @BindView(R.id.hintText)
    TextView hintText;
    @BindView(R.id.progressView)
    CircularProgressView progressView;
    /**
     * Replaced with a new instance on each accepted load rather than updated in place, and null
     * until the first load or refresh installs one; updateHintVisibility and isDeletableAt both
     * tolerate null.
     */
    private CallHistoryAdapter adapter;
    /**
     * Grouped entries backing the adapter; startCall indexes it with the selected cell's position,
     * so its order must match the adapter's.
     */
    private List<CallHistoryEntry2> callEntries;
    /**
     * Raw (ungrouped) size of the last accepted getEntries result. A non-forced load replaces the
     * list only when the new raw size is larger, e.g. 12 after 10; a same-size or smaller result
     * is ignored unless forced.
     */
    private int lastCount;
    /**
     * listening is true while registered with listenerRegistry; needsLoad starts true and is set
     * again by onStatusChanged when hidden, and the next onCreateView or refresh consumes it with
     * a forced load.
     */
    private boolean listening, needsLoad;
    private final String tag;
    /**
     * Activity-level button found in the host's layout in setupViews, not part of this fragment's
     * layout.
     */
    private FloatingActionButton mainFab;
    private Unbinder unbinder;
    private final Logger resultHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        // Must run before setupViews and setupSwipeToDelete, which use the bound views.
        unbinder = ButterKnife.bind(this, view);
        // Fills the @Inject fields; tutorialHelper is used on the next line, so injection has to
        // come first.
        ComponentHolder.INSTANCE.getComponent().inject(this);
        tutorialHelper.clearAll();

        setupViews();
        setupSwipeToDelete();

        // On first creation needsLoad is true and a forced load runs; when the view is later
        // recreated, the existing adapter is reattached to the new RecyclerView with no reload.
        if (needsLoad) {
            loadCallHistory(true);
            needsLoad = false;
        } else if (adapter != null) {
            recyclerView.setAdapter(adapter);
            updateHintVisibility();
        }
        return view;
    }

    @Override
    public void onDetach() {
        // Only unregisters when refresh registered earlier, so a fragment that was never refreshed
        // skips the calls.
        if (listening) {
            listenerRegistry.removeStatusListener(this);
            listenerRegistry.removeContactListener(this);
            listening = false;
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls every bound field; that is why the async callbacks check recyclerView
        // and progressView for null.
        unbinder.unbind();
    }

    @Override
    public void refresh() {
        if (isAdded()) {
            // Registration is done lazily on the first refresh, and isLoaded reports it.
            if (!listening) {
                listenerRegistry.addStatusListener(this);
                listenerRegistry.addContactListener(this);
                listening = true;
            }
            if (dimmingBackgroundCallHistory.getVisibility() == View.VISIBLE) {
                dimmingBackgroundCallHistory.setVisibility(View.GONE);
            }
            collapseFabMenu(true);
            collapseMainFab(true);

            // While the call log service is paused, the list is cleared and an empty adapter
            // installed before resume(), so no stale rows stay visible; this branch starts no load
            // and leaves needsLoad as it is.
            if (callLogService.isPaused()) {
                callEntries = new ArrayList<>();
                lastCount = 0;
                adapter = new CallHistoryAdapter(getActivity(), callEntries, R.layout.layout_call_history_cell, ((RootActivity) getActivity()).cellListener, this);
                recyclerView.setAdapter(adapter);
                callLogService.resume();
                updateHintVisibility();
            } else if (needsLoad) {
                loadCallHistory(true);
                needsLoad = false;
            } else {
                // Non-forced: the callback takes the new entries only if the raw count grew past
                // lastCount.
                loadCallHistory(false);
            }
            ((RootActivity) getActivity()).showTutorial(
                    TutorialOverlay.TutorialType.TUTORIAL_CALL_HISTORY
            );
            ((RootActivity) getActivity()).onPageShown();
        }
    }

    private void setupViews() {
        // FAB assignment
        mainFab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // Row changes never change the RecyclerView's own size, which lets it skip a full layout
        // pass on updates.
        recyclerView.setHasFixedSize(true);
        int inset = (int) getResources().getDimension(R.dimen.list_divider_inset);
        // The divider is inset by the same dimension at both ends.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, ContextCompat.getDrawable(getContext(), R.drawable.list_item_divider), inset, inset));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Stops touches from being split across two rows at once, so two cells can't be pressed
        // together.
        recyclerView.setMotionEventSplittingEnabled(false);
        progressView.clearAnimation();
        progressView.setVisibility(View.INVISIBLE);

        // Set Fab menu listeners
        fabMenuCallHistory.setOnMenuToggleListener(((RootActivity) getActivity()).menuToggleListener);
        // A click on the menu button here only closes an open menu.
        fabMenuCallHistory.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabMenuCallHistory.isOpened()) {
                    fabMenuCallHistory.close(true);
                }
            }
        });
        // Returning true consumes the touch, so taps on the dim layer collapse both menus and
        // never reach the list beneath.
        dimmingBackgroundCallHistory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                collapseFabMenu(true);
                collapseMainFab(true);
                return true;
            }
        });
    }

    /**
     * Collapse the fab Action menu
     *
     * @param animate Pass true to animate the change
     */
    private void collapseFabMenu(boolean animate) {
        // Null when the view is unbound; the menu is disabled before hiding so it takes no input
        // while hidden.
        if (fabMenuCallHistory != null) {
            fabMenuCallHistory.setEnabled(false);
            fabMenuCallHistory.hideMenu(animate);
        }
    }

    /**
     * Collapse the main Action menu button
     *
     * @param animate Pass true to animate the change
     */
    private void collapseMainFab(boolean animate) {
        // Null until setupViews runs, and hiding is skipped when the button is already not shown.
        if (mainFab != null && mainFab.isShown()) {
            mainFab.hide(animate);
        }
    }

    /**
     * Merges runs of consecutive missed calls from the same one-to-one number into the first
     * entry of the run. That entry gets a "(n)" label and the timestamps (ids) of all calls of the
     * run, its own included. An empty input gives an empty result. Entries of the input list are
     * modified in place.
     */
    private List<CallHistoryEntry2> groupMissedCalls(List<CallHistoryEntry2> callEntries) {
        List<CallHistoryEntry2> finalResult = new ArrayList<>();
        boolean bWasMissed, bIsMissed = false;
        int iCounter = 1;
        String sLastName, sCurrentName = null;

        if (callEntries.isEmpty()) {
            return finalResult;
        }

        // First entry is automatically added
        finalResult.add(callEntries.get(0));
        // Every output entry holds at least its own timestamp among its stacked ids, including the
        // first one.
        callEntries.get(0).addStackedTimestamp(callEntries.get(0).getTimestamp());

        // For all other entries start with the second
        for (int i = 1; i < callEntries.size(); i++) {
            //check number against last number and missed call
            bWasMissed = callEntries.get(i - 1).getEventType().equals(CallHistoryEntry2.EventType.MISSED_CALL);

            CallHistoryEntry2 tempCall = callEntries.get(i);
            sCurrentName = tempCall.isGroupCall() ? null : tempCall.getRemoteContact().getNumber();
            // Group entries never merge: they are excluded here, and a group predecessor yields a
            // null sLastName.
            bIsMissed = tempCall.getEventType().equals(CallHistoryEntry2.EventType.MISSED_CALL) && !tempCall.isGroupCall();
            sLastName = callEntries.get(i - 1).isGroupCall() ? null : callEntries.get(i - 1).getRemoteContact().getNumber();

            // Example: A missed, A missed, A missed, B missed gives two entries. A is labelled
            // "(3)" and holds the ids of all three calls; B has an empty label.
            if (bIsMissed) {
                // Group calls by checking to see if same number and missed calls
                if (bWasMissed && sCurrentName.equals(sLastName)) {
                    // iCounter is the run length including the run's first entry: the second
                    // merged call sets "(2)", the third "(3)". Any break resets it to 1.
                    iCounter++;
                    CallHistoryEntry2 tempFinalCall = finalResult.get(finalResult.size() - 1);
                    tempFinalCall.setMissedCalls("(" + iCounter + ")");
                    tempFinalCall.addStackedTimestamp(tempCall.getTimestamp());

                    //swapping to last object to follow original order
                    finalResult.set(finalResult.size() - 1, tempFinalCall);
                } else {
                    iCounter = 1;
                    tempCall.setMissedCalls("");
                    tempCall.addStackedTimestamp(tempCall.getTimestamp());
                    finalResult.add(tempCall);
                }
            } else {
                // A non-missed call ends any run, so a later missed call from the same number
                // starts a new entry.
                iCounter = 1;
                tempCall.addStackedTimestamp(tempCall.getTimestamp());
                finalResult.add(tempCall);
            }
        }
        return finalResult;
    }

    private void loadCallHistory(final boolean force) {
        // The spinner is shown only over an empty list, so reloads over existing rows show no
        // spinner.
        if ((callEntries != null) && callEntries.isEmpty()) {
            progressView.startAnimation();
            progressView.setVisibility(View.VISIBLE);
        }

        // getEntries runs as a background task, and its result goes to onSuccess, or any exception
        // to onError.
        TaskRunner.execute(getActivity(), new BackgroundTask<List<CallHistoryEntry2>>() {
            @Override
            public List<CallHistoryEntry2> doInBackground() {
                return callLogService.getEntries();
            }
        }, new TaskCallback<List<CallHistoryEntry2>>() {
            @Override
            public void onSuccess(Context context, List<CallHistoryEntry2> tmp) {
                // Starting from force means a forced load with a null result still rebuilds the
                // adapter from the current callEntries.
                boolean result = force;
                if (tmp != null) {
                    // Example: lastCount 10, tmp holds 10 and force is false, so nothing changes
                    // and result stays false; with 11 the list is regrouped and lastCount becomes
                    // 11.
                    if (tmp.size() > lastCount || force) {
                        lastCount = tmp.size();
                        callEntries = groupMissedCalls(tmp);
                        result = true;
                    }
                }
                // The fragment may have been detached while the task ran; nothing is touched in
                // that case, though callEntries and lastCount are already updated.
                if (isAdded()) {
                    // An empty result also gets a fresh adapter. recyclerView may be
                    // null if the view was destroyed while the task ran.
                    if (result && (callEntries != null) && (recyclerView != null)) {
                        adapter = new CallHistoryAdapter(getActivity(), callEntries, R.layout.layout_call_history_cell, ((RootActivity) getActivity()).cellListener, CallHistoryFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                        progressView.clearAnimation();
                    }
                    updateHintVisibility();
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                    progressView.clearAnimation();
                }
                updateHintVisibility();
            }
        });
    }

    /**
     * The hint shows only when there are no rows and the spinner is invisible, so it stays hidden
     * while a load is in progress.
     */
    private void updateHintVisibility() {
        if (hintText != null) {
            if ((adapter != null) && (adapter.getItemCount() > 0)) {
                hintText.setVisibility(View.INVISIBLE);
            } else if (progressView.getVisibility() == View.INVISIBLE){
                hintText.setVisibility(View.VISIBLE);
            } else {
                hintText.setVisibility(View.INVISIBLE);
            }
        }
    }

    public FloatingActionMenu getFabMenuCallHistory() {
        return fabMenuCallHistory;
    }

    public FloatingActionButton getFabCallRecents() {
        return fabCallRecents;
    }

    public FloatingActionButton getFabVideoRecents() {
        return fabVideoRecents;
    }

    public FloatingActionButton getFabAddContactRecents() {
        return fabAddContactRecents;
    }

    public View getDimmingBackgroundCallHistory() {
        return dimmingBackgroundCallHistory;
    }

    /**
     * False when no adapter exists yet.
     */
    public boolean isDeletableAt(int position) {
        return adapter != null && adapter.isMarkedForDelete(position);
    }

    @OnClick({R.id.fabCallRecents, R.id.fabVideoRecents})
    void startCall(final FloatingActionButton button) {
        if (isAdded()) {
            // The selected cell's tag holds its Integer position, which indexes callEntries.
            int pos = (Integer) ((RootActivity) getActivity()).selectedItemView.getTag();
            final CallHistoryEntry2 entry = callEntries.get(pos);
            if (entry != null) {
                // check whether the user is paying before calling
                TaskRunner.execute(getActivity(), new BackgroundTask<Boolean>() {
                    @Override
                    public Boolean doInBackground() throws RequestFailedException {
                        return callStarter.isUserPaying(phoneAccountProvider.getUsername());
                    }
                }, new TaskCallback<Boolean>() {
                    @Override
                    public void onSuccess(Context context, Boolean result) {
                        if (isAdded()) {
                            if (result) {
                                ((RootActivity) getActivity()).placeCall(button.getId() == R.id.fabVideoRecents);
                            } else {
                                ((RootActivity) getActivity()).showSubscriptionExpired();
                            }
                        }
                    }

                    @Override
                    public void onError(Context context, Exception none) {
                        if (isAdded()) {
                            ((RootActivity) getActivity()).showToast(R.string.isUserPayingFailed);
                        }
                        if (none != null) {
                            Crashlytics.logException(none);
                        }
                    }
                });
            }
            // Collapses at once without animation, before the background check returns.
            collapseFabMenu(false);
        }
    }

    @OnClick(R.id.fabAddContactRecents)
    void addContact() {
        if (isAdded()) {
            // A null selectedNumber means nothing is selected: no activity starts and the menu
            // stays open.
            String number = ((RootActivity) getActivity()).selectedNumber;
            if (number != null) {
                Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
                intent.putExtra("extra_contact_details_add_new", true);
                collapseFabMenu(false);
                // Started from the host activity, so the result goes to the host activity's
                // onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, 1003);
            }
        }
    }

    @OnClick(R.id.fabDetailsRecents)
    void openContactDetails() {
        if (isAdded()) {
            String number = ((RootActivity) getActivity()).selectedNumber;
            String name = ((RootActivity) getActivity()).selectedName;
            if (number != null) {
                Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                intent.putExtra(Contact.ContactField.NAME.toString(), name);
                intent.putExtra(Contact.ContactField.NUMBER.toString(), number);
                getActivity().startActivity(intent);
            }
            // Collapses with animation even when no number was selected.
            collapseFabMenu(true);
        }
    }

    @Override
    public void onStatusChanged() {
        if (isAdded()) {
            // The posted Runnable runs on the UI thread, so needsLoad and the views are only
            // changed there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set first so that, if the page is hidden, the next refresh or onCreateView
                    // runs the forced load instead.
                    needsLoad = true;
                    if (isVisible()) {
                        loadCallHistory(true);
                        needsLoad = false;
                    }
                }
            });
        }
    }

    @Override
    public boolean isLoaded() {
        return listening;
    }

    @Override
    public boolean matchesFilter(CallHistoryEntry2 entry) {
        boolean success = true;
        callLogService.getEntries();
        if (entry.getStackedTimestamps().size() > 1 ?
                callLogService.deleteEntries(entry.getStackedTimestamps()) :
                callLogService.deleteEntry(entry.getTimestamp())
                ) {
            Toast.makeText(getContext(), getString(R.string.callHistoryEntryDeleted), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.error_unable_to_delete_call_history_entry), Toast.LENGTH_SHORT).show();
            success = false;
        }
        return success;
    }

    @Override
    public void reset() {
        updateHintVisibility();
    }

    @Override
    public void onContactsChanged() {
        // Only redraws the current rows with the existing data, for example to show changed
        // contact names; the call log is not reloaded.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setupSwipeToDelete() {
        // 0 drag flags and left/right swipe flags: rows can be swiped, never dragged.
        ItemTouchHelper.SimpleCallback deleteAction = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Created lazily on the first draw, when getContext() is available.
            Drawable background;
            boolean backgroundSet;

            private void initBackground() {
                background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.delete));
                backgroundSet = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                CallHistoryAdapter adapter = (CallHistoryAdapter) recyclerView.getAdapter();
                return adapter.isMarkedForDelete(position) ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // Uses the fragment's recyclerView field, so this must run while the view is
                // bound.
                CallHistoryAdapter adapter = (CallHistoryAdapter) recyclerView.getAdapter();
                if (direction == ItemTouchHelper.LEFT) {
                    adapter.markForDelete(position);
                } else {
                    adapter.cancelDelete(position);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                final View itemView = viewHolder.itemView;
                // May be null; the background height then falls back to the full item height.
                final View containerView = itemView.findViewById(R.id.l_chc_fl_root_container);
                // Rows already removed from the adapter report NO_POSITION and get no background.
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    if (!backgroundSet) {
                        initBackground();
                    }
                    int X, Y;
                    // dX is negative on a left swipe: with a right edge of 1080 and dX -200, the
                    // red strip spans 880 to 1080, the area uncovered by the sliding row.
                    X = itemView.getRight() + (int) dX;
                    Y = itemView.getTop();
                    background.setBounds(X, Y, itemView.getRight(),
                            containerView != null ? itemView.getBottom() - containerView.getPaddingBottom() : itemView.getBottom());
                    background.draw(c);

                    // The background is drawn first and super then translates the row, so the row
                    // slides over the strip.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                    //removes shadows behind the cell
                    ViewCompat.setElevation(viewHolder.itemView, 0);
                }
            }
        };

        ItemTouchHelper helper = new ItemTouchHelper(deleteAction);
        // Both swipe handling and the custom drawing take effect only after attaching.
        helper.attachToRecyclerView(recyclerView);
    }

    /**
     * Filled by the component's inject() call in onCreateView.
     */
    @Inject ContactManager permissionChecker;
    @Inject BackupManager callStarter;
    @Inject MissedCallRegistry tutorialHelper;
    @Inject SettingsStore phoneAccountProvider;
    @Inject PresenceCoordinator listenerRegistry;
    @Inject CallLogger callLogService;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * needsLoad starts true so the first onCreateView forces a load.
     */
    public CallHistoryFragment() {
        super();
        tag = getClass().getSimpleName();
        resultHolder = new AndroidLogger();
        callEntries = new ArrayList<>();
        lastCount = 0;
        listening = false;
        needsLoad = true;
    }
}
