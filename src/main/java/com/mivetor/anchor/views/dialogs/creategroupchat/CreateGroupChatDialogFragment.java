/*
 * Shows a dialog that asks for a group name, either for a new group chat or for a subject change.
 * The caller sets it up through the setters before it is shown, because onViewCreated reads the
 * subjectChange and hint fields only once, to choose the title and hint. Confirm checks the
 * trimmed name. A valid name goes to a weakly held listener together with the stored group id, and
 * the dialog dismisses. A name that is too short shows an error label instead, and the next edit
 * hides that label again.
 */
package com.mivetor.anchor.views.dialogs.creategroupchat;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivetor.anchor.R;

import java.lang.ref.WeakReference;

public class CreateGroupChatDialogFragment extends DialogFragment {

  @BindView(R.id.d_cgc_tv_title) TextView tvTitle;
  @BindView(R.id.d_cgc_et) EditText etGroupName;
  @BindView(R.id.d_cgc_tv_error) TextView tvError;

  /**
   * Held weakly so the dialog does not keep its caller alive. If the listener has been collected,
   * confirm still dismisses but reports nothing.
   */
  private WeakReference<CreateGroupChatListener> listener;

  private boolean subjectChange = false;
  private String groupNameHint = null;
  private String groupId = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    trace("onCreateView()");
    // The no-title feature must be requested before the window's content is set, so it comes
    // before the layout is inflated.
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    View v = inflater.inflate(R.layout.dialog_create_group_chat, container);
    ButterKnife.bind(this, v);
    setCancelable(true);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Title
    if (subjectChange) {
      tvTitle.setText(getString(R.string.d_cgc_title_subject_change));
    } else {
      tvTitle.setText(getString(R.string.d_cgc_title));
    }

    // Group Name hint
    if (groupNameHint != null && groupNameHint.length() > 0) {
      etGroupName.setHint(groupNameHint);
    } else {
      etGroupName.setHint(getString(R.string.d_cgc_hint));
    }
  }

  @Override
  public void onStart() {
    trace("onStart()");
    super.onStart();
    final Dialog dialog = getDialog();
    if (dialog != null) {
      if (dialog.getWindow() != null) {
        // Stretches the dialog to the full width while its height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      dialog.setCanceledOnTouchOutside(true);
    }
  }

  public void setListener(CreateGroupChatListener l) {
    // A null listener clears the reference, so later confirms only dismiss.
    listener = l != null ? new WeakReference<>(l) : null;
  }

  public void setSubjectChange(boolean shouldBe) {
    subjectChange = shouldBe;
  }

  public void setGroupNameHint(final String nameHint) {
    groupNameHint = nameHint;
  }

  public void setGroupId(final String id) {
    groupId = id;
  }

  @OnClick(R.id.d_cgc_tv_confirm) void onClickConfirm() {
    trace("onClickConfirm()");
    // Length is measured after trimming. For example, "  ab  " becomes "ab", which has 2
    // characters, so the error shows, while "abc" passes.
    if (etGroupName.getText().toString().trim().length() >= 3) {
      CreateGroupChatListener l = listener != null ? listener.get() : null;
      if (l != null) {
        l.onConfirm(etGroupName.getText().toString().trim(), groupId);
      }
      // Allowing state loss avoids an exception if the confirm arrives after the host has saved
      // its state.
      dismissAllowingStateLoss();
    } else {
      tvError.setVisibility(View.VISIBLE);
    }
  }

  @OnClick(R.id.d_cgc_tv_cancel) void onClickCancel() {
    trace("onClickCancel()");
    dismissAllowingStateLoss();
  }

  @OnTextChanged(R.id.d_cgc_et) void onTextChanged() {
    trace("onTextChanged()");
    // The error is hidden only when it is showing, so each keystroke does not reset visibility.
    if (tvError.getVisibility() != View.INVISIBLE) {
      tvError.setVisibility(View.INVISIBLE);
    }
  }

  private void trace(String message) {
  }
}
