/*
 * Shows a list of contacts, loaded on a background task, and opens a chat with the one tapped.
 * onCreate injects the two services, points the toolbar's back arrow at finish and looks up the
 * views before loadContacts runs, since the callbacks use those views. The loaded list is kept in
 * contacts, which the click listener searches by the number held in the row's tag.
 */
package com.mivetor.anchor.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.adapters.ContactSelectionAdapter;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;

import java.util.List;

import unnamed.BackgroundTask;
import unnamed.ComponentHolder;
import unnamed.Contact;
import unnamed.ContactListUtils;
import unnamed.ContactManager;
import unnamed.LocaleContextWrapper;
import unnamed.PresenceCoordinator;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * Picks the contact for a new one-to-one chat, the "personal" choice of the new message dialog.
 * Like the group setup screen it lists only contacts in the XMPP roster, since only they can be
 * written to. A tap opens ChatRoomActivity with the contact's number and name and closes this
 * screen. contactStore and presenceCoordinator are filled by MessageRecipientSelectionInjector.
 */
public class MessageRecipientSelectionActivity extends AppCompatActivity {

    /**
     * Both are null until the inject call in onCreate. loadContacts runs after that call, so the
     * background task sees them set.
     */
    ContactManager contactStore;
    PresenceCoordinator presenceCoordinator;

    private RecyclerView recyclerView;
    private TextView tvNoContacts;
    private View loadingView;
    /**
     * Null until the load succeeds. Rows exist only once the adapter built from this list is set,
     * so a tap cannot reach the listener before it is filled.
     */
    private List<Contact> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_recipient_selection);

        ComponentHolder.INSTANCE.getComponent().inject(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.a_mrs_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tvNoContacts = (TextView) findViewById(R.id.a_mrs_tv_no_contacts);
        loadingView = findViewById(R.id.a_mrs_loading);

        loadContacts();
    }

    /**
     * Contacts are read off the main thread: roster state applied, then only roster contacts,
     * sorted for display.
     */
    private void loadContacts() {
        loadingView.setVisibility(View.VISIBLE);
        TaskRunner.execute(this, new BackgroundTask<List<Contact>>() {
            @Override
            public List<Contact> doInBackground() {
                List<Contact> all = presenceCoordinator.applyPresence(contactStore.getContacts());
                return ContactListUtils.prepareContactList(all, true);
            }
        }, new TaskCallback<List<Contact>>() {
            @Override
            public void onSuccess(Context context, List<Contact> result) {
                // The activity may have been closed while the task ran. Its views are then left
                // alone, and contacts stays null.
                if (isFinishing()) {
                    return;
                }
                contacts = result;
                loadingView.setVisibility(View.GONE);
                // Every row gets contactClickListener, so each tap goes through the number lookup
                // below.
                recyclerView.setAdapter(new ContactSelectionAdapter(MessageRecipientSelectionActivity.this,
                        contacts, R.layout.layout_contacts_selection_cell, contactClickListener, false));
                tvNoContacts.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Context context, Exception e) {
                // The same text shows as for an empty list, so a failed load looks like having no
                // contacts.
                if (!isFinishing()) {
                    loadingView.setVisibility(View.GONE);
                    tvNoContacts.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each row's tag is the contact's number.
     */
    private final View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String number = (String) view.getTag();
            // Linear search by number where the first match wins. A tag matching no contact makes
            // the tap do nothing.
            for (Contact contact : contacts) {
                if (contact.getNumber().equals(number)) {
                    Intent intent = new Intent(MessageRecipientSelectionActivity.this, ChatRoomActivity.class);
                    intent.putExtra(Contact.ContactField.NAME.toString(), contact.getDisplayName());
                    intent.putExtra(Contact.ContactField.NUMBER.toString(), contact.getNumber());
                    startActivity(intent);
                    // Finishing drops this picker from the back stack, so going back from the chat
                    // does not return here.
                    finish();
                    return;
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by LocaleContextWrapper's wrap of it before onCreate, so
        // every resource lookup here goes through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }
}
