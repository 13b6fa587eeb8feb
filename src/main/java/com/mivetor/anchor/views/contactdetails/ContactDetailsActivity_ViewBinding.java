/*
 * Connects a ContactDetailsActivity to the views of its inflated layout and wires four click
 * handlers. The constructor looks up each view by id in source and stores it in the activity's
 * matching field. For the add-photo image and the voice, video and message buttons, it installs a
 * debouncing listener that calls the matching activity method. The four View fields here exist so
 * that unbind, allowed only once, can detach those listeners and clear every field it set on the
 * activity.
 */
package com.mivetor.anchor.views.contactdetails;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;

public class ContactDetailsActivity_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null, which is how a second unbind call is detected.
     */
    private ContactDetailsActivity target;

    /**
     * Kept so that unbind can remove its listener. The voice, video and message buttons have no
     * field on the activity, so these fields are the only references to them.
     */
    private View addPhotoView;
    private View voiceCallView;
    private View videoCallView;
    private View messageView;

    public ContactDetailsActivity_ViewBinding(final ContactDetailsActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is missing from source or the view has another
        // type. The quoted text names the field in that error.
        target.rlRoot = Utils.findRequiredViewAsType(source, R.id.a_contact_details_rl_root, "field 'rlRoot'", RelativeLayout.class);
        target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
        target.llToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitleContainer, "field 'llToolbarTitle'", LinearLayout.class);
        target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'tvToolbarTitle'", TextView.class);
        target.rlLoading = Utils.findRequiredViewAsType(source, R.id.toolbarLoading, "field 'rlLoading'", RelativeLayout.class);
        target.cpvLoading = Utils.findRequiredViewAsType(source, R.id.toolbarCpv, "field 'cpvLoading'", CircularProgressView.class);
        target.ivImage = Utils.findRequiredViewAsType(source, R.id.a_contact_details_iv_image, "field 'ivImage'", ImageView.class);
        // The add-photo view is both a field and a click target. It is found once, cast separately
        // for the field, and that same view receives the listener.
        view = Utils.findRequiredView(source, R.id.a_contact_details_iv_add_photo, "field 'ivAddPhoto' and method 'onClickAddPhoto'");
        target.ivAddPhoto = Utils.castView(view, R.id.a_contact_details_iv_add_photo, "field 'ivAddPhoto'", ImageView.class);
        addPhotoView = view;
        // The anonymous listener captures target, so the view keeps the activity reachable until
        // unbind removes the listener.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAddPhoto();
            }
        });
        target.etNameValue = Utils.findRequiredViewAsType(source, R.id.a_contact_details_et_name_value, "field 'etNameValue'", EditText.class);
        target.etPhoneValue = Utils.findRequiredViewAsType(source, R.id.a_contact_details_et_phone_value, "field 'etPhoneValue'", EditText.class);
        target.llBottomButtons = Utils.findRequiredViewAsType(source, R.id.a_contact_details_ll_buttons, "field 'llBottomButtons'", LinearLayout.class);
        // Looked up only to attach its click handler; the activity has no field for this button.
        view = Utils.findRequiredView(source, R.id.a_contact_details_fab_voice_call, "method 'onClickVoiceCall'");
        voiceCallView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickVoiceCall();
            }
        });
        view = Utils.findRequiredView(source, R.id.a_contact_details_fab_video_call, "method 'onClickVideoCall'");
        videoCallView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickVideoCall();
            }
        });
        view = Utils.findRequiredView(source, R.id.a_contact_details_fab_message, "method 'onClickMessage'");
        messageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickMessage();
            }
        });
    }

    @Override
    public void unbind() {
        ContactDetailsActivity target = this.target;
        // A second unbind fails here instead of calling setOnClickListener on view fields that are
        // already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rlRoot = null;
        target.vToolbar = null;
        target.llToolbarTitle = null;
        target.tvToolbarTitle = null;
        target.rlLoading = null;
        target.cpvLoading = null;
        target.ivImage = null;
        target.ivAddPhoto = null;
        target.etNameValue = null;
        target.etPhoneValue = null;
        target.llBottomButtons = null;

        // Removing the listeners drops each view's reference to the captured activity.
        addPhotoView.setOnClickListener(null);
        addPhotoView = null;
        voiceCallView.setOnClickListener(null);
        voiceCallView = null;
        videoCallView.setOnClickListener(null);
        videoCallView = null;
        messageView.setOnClickListener(null);
        messageView = null;
    }
}
