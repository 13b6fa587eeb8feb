/*
 * Connects a ContactsFragment to the views of its inflated layout. The constructor looks up each
 * view by id inside source, stores it in the fragment's fields, and attaches click, editor-action
 * and focus listeners that forward to fragment methods. Each view that receives a listener is also
 * kept in a private field here, so unbind can later detach those listeners and null out the
 * fragment's references. The constructor runs once after the layout exists, and unbind may be
 * called only once after that; a second call throws.
 */
package com.mivetor.anchor.views.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;

public class ContactsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets it to null, which is how a repeated unbind is detected.
   */
  private ContactsFragment target;

  /**
   * Views that carry listeners are held here, apart from the fragment's fields, so unbind can
   * remove listeners even from a view the fragment has no field for, such as the details button.
   */
  private View viewSearchSpeech;

  private View viewSearchClose;

  private View viewSearch;

  private View viewDialPad;

  private View viewCallContacts;

  private View viewCallNonSubscriberContacts;

  private View viewVideoContacts;

  private View viewMessageContacts;

  private View viewGroupChatContacts;

  private View viewDetailsContacts;

  /**
   * Each lookup is required: if an id is absent from source or the view has the wrong class, the
   * Utils call throws, and the quoted description names the field or method in the message.
   * Lookups run in order, so a failure partway through leaves the earlier fragment fields already
   * assigned.
   */
  public ContactsFragment_ViewBinding(final ContactsFragment target, View source) {
    this.target = target;

    View view;
    target.rlRoot = Utils.findRequiredViewAsType(source, R.id.f_contacts_rl_root, "field 'rlRoot'", RelativeLayout.class);
    target.rlSearchIconRight = Utils.findRequiredViewAsType(source, R.id.f_contacts_rl_ic_right, "field 'rlSearchIconRight'", RelativeLayout.class);
    // findRequiredView followed by castView is used here instead of findRequiredViewAsType because
    // the uncast View is needed to register the listener and to store in viewSearchSpeech.
    view = Utils.findRequiredView(source, R.id.f_contacts_rl_ic_microphone, "field 'rlSearchSpeech' and method 'onClickSearchBySpeech'");
    target.rlSearchSpeech = Utils.castView(view, R.id.f_contacts_rl_ic_microphone, "field 'rlSearchSpeech'", RelativeLayout.class);
    viewSearchSpeech = view;
    // DebouncingOnClickListener drops a click that arrives before it has re-enabled itself after a
    // handled one, so a quick double tap normally reaches onClickSearchBySpeech once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSearchBySpeech();
      }
    });
    view = Utils.findRequiredView(source, R.id.f_contacts_rl_ic_search_close, "field 'rlSearchClose' and method 'onClickSearchClose'");
    target.rlSearchClose = Utils.castView(view, R.id.f_contacts_rl_ic_search_close, "field 'rlSearchClose'", RelativeLayout.class);
    viewSearchClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSearchClose();
      }
    });
    // The search field gets two listeners; the cast to TextView that follows is valid because
    // EditText extends TextView.
    view = Utils.findRequiredView(source, R.id.f_contacts_et_search, "field 'etSearch', method 'onClickSearchDone', and method 'onFocusChangeSearch'");
    target.etSearch = Utils.castView(view, R.id.f_contacts_et_search, "field 'etSearch'", EditText.class);
    viewSearch = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The fragment's boolean is passed straight back to the framework; true marks the editor
        // action as consumed.
        return target.onClickSearchDone(actionId, event);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // hasFocus is not forwarded, so onFocusChangeSearch runs both when the field gains focus
        // and when it loses it.
        target.onFocusChangeSearch();
      }
    });
    view = Utils.findRequiredView(source, R.id.f_contacts_fab_dial_pad, "field 'fabDialPad' and method 'onClickDialPad'");
    target.fabDialPad = Utils.castView(view, R.id.f_contacts_fab_dial_pad, "field 'fabDialPad'", FloatingActionButton.class);
    viewDialPad = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDialPad();
      }
    });
    // Both menus are only stored, with no listener, so nothing about them is tracked for
    // unbinding.
    target.fabMenuContacts = Utils.findRequiredViewAsType(source, R.id.fabMenuContacts, "field 'fabMenuContacts'", FloatingActionMenu.class);
    target.fabMenuNonSubscriberContacts = Utils.findRequiredViewAsType(source, R.id.fabMenuNonSubscriberContacts, "field 'fabMenuNonSubscriberContacts'", FloatingActionMenu.class);
    view = Utils.findRequiredView(source, R.id.fabCallContacts, "field 'fabCallContacts' and method 'startCall'");
    target.fabCallContacts = Utils.castView(view, R.id.fabCallContacts, "field 'fabCallContacts'", FloatingActionButton.class);
    viewCallContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // castParam casts the clicked view to FloatingActionButton. The call, non-subscriber call
        // and video buttons all reach startCall this way, so the passed button is the only thing
        // that tells the three apart.
        target.startCall(Utils.castParam(v, "doClick", 0, "startCall", 0, FloatingActionButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.fabCallNonSubscriberContacts, "field 'fabCallNonSubscriberContacts' and method 'startCall'");
    target.fabCallNonSubscriberContacts = Utils.castView(view, R.id.fabCallNonSubscriberContacts, "field 'fabCallNonSubscriberContacts'", FloatingActionButton.class);
    viewCallNonSubscriberContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startCall(Utils.castParam(v, "doClick", 0, "startCall", 0, FloatingActionButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.fabVideoContacts, "field 'fabVideoContacts' and method 'startCall'");
    target.fabVideoContacts = Utils.castView(view, R.id.fabVideoContacts, "field 'fabVideoContacts'", FloatingActionButton.class);
    viewVideoContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startCall(Utils.castParam(v, "doClick", 0, "startCall", 0, FloatingActionButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.fabMessageContacts, "field 'fabMessageContacts' and method 'startChat'");
    target.fabMessageContacts = Utils.castView(view, R.id.fabMessageContacts, "field 'fabMessageContacts'", FloatingActionButton.class);
    viewMessageContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.fabGroupChatContacts, "field 'fabGroupChatContacts' and method 'setupGroupChat'");
    target.fabGroupChatContacts = Utils.castView(view, R.id.fabGroupChatContacts, "field 'fabGroupChatContacts'", FloatingActionButton.class);
    viewGroupChatContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setupGroupChat();
      }
    });
    // Bound as a plain View, with no cast or type check.
    target.dimmingBackgroundContacts = Utils.findRequiredView(source, R.id.dimmingBackgroundContacts, "field 'dimmingBackgroundContacts'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.contactsListView, "field 'recyclerView'", RecyclerView.class);
    target.circularProgressView = Utils.findRequiredViewAsType(source, R.id.progressView, "field 'circularProgressView'", CircularProgressView.class);
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hintText, "field 'hintText'", TextView.class);
    // This button gets a listener but no fragment field, so unbind clears only its listener and
    // the viewDetailsContacts reference.
    view = Utils.findRequiredView(source, R.id.fabDetailsContacts, "method 'openContactDetails'");
    viewDetailsContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openContactDetails();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local and nulling the field before any other work makes a second unbind fail at
    // once with IllegalStateException instead of clearing things twice.
    ContactsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every fragment field set in the constructor is nulled, so the fragment holds no view
    // references after unbinding.
    target.rlRoot = null;
    target.rlSearchIconRight = null;
    target.rlSearchSpeech = null;
    target.rlSearchClose = null;
    target.etSearch = null;
    target.fabDialPad = null;
    target.fabMenuContacts = null;
    target.fabMenuNonSubscriberContacts = null;
    target.fabCallContacts = null;
    target.fabCallNonSubscriberContacts = null;
    target.fabVideoContacts = null;
    target.fabMessageContacts = null;
    target.fabGroupChatContacts = null;
    target.dimmingBackgroundContacts = null;
    target.recyclerView = null;
    target.circularProgressView = null;
    target.hintText = null;

    // Each anonymous listener captured the fragment in the constructor, so listeners are detached
    // before the stored view reference is dropped.
    viewSearchSpeech.setOnClickListener(null);
    viewSearchSpeech = null;
    viewSearchClose.setOnClickListener(null);
    viewSearchClose = null;
    ((TextView) viewSearch).setOnEditorActionListener(null);
    // The search field needs both its editor-action listener and its focus listener removed,
    // matching the two it received in the constructor.
    viewSearch.setOnFocusChangeListener(null);
    viewSearch = null;
    viewDialPad.setOnClickListener(null);
    viewDialPad = null;
    viewCallContacts.setOnClickListener(null);
    viewCallContacts = null;
    viewCallNonSubscriberContacts.setOnClickListener(null);
    viewCallNonSubscriberContacts = null;
    viewVideoContacts.setOnClickListener(null);
    viewVideoContacts = null;
    viewMessageContacts.setOnClickListener(null);
    viewMessageContacts = null;
    viewGroupChatContacts.setOnClickListener(null);
    viewGroupChatContacts = null;
    viewDetailsContacts.setOnClickListener(null);
    viewDetailsContacts = null;
  }
}
