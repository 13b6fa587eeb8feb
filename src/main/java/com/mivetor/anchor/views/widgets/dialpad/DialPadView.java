/*
 * A BlurView that hosts the dial pad layout, forwards each key tap to a presenter as a key code
 * and renders what the presenter sends back. setListener must be called before use: it creates and
 * attaches the presenter, and until then taps do nothing and making the view visible only shows an
 * error toast. Call requests go out through the weakly held PhoneCallListener, so the caller must
 * keep its own strong reference to it.
 */
package com.mivetor.anchor.views.widgets.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.widgets.SquareLinearLayout;

import eightbitlab.com.blurview.BlurView;

import java.lang.ref.WeakReference;

public class DialPadView extends BlurView implements DialPadContract.View2 {

    @BindView(R.id.v_dp_tv_phone)
    TextView tvPhone;

    @BindView(R.id.v_dp_sll_backspace)
    SquareLinearLayout sllBackspace;

    /**
     * Weak, so a listener nobody else references can be collected, after which call requests are
     * silently dropped.
     */
    private WeakReference<PhoneCallListener> listenerRef;
    /**
     * Null until setListener; each key handler and setVisibility branches on it.
     */
    private DialPadContract.Presenter presenter;

    public DialPadView(Context context) {
        super(context);
        initView();
    }

    public DialPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DialPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setListener(PhoneCallListener listener) {
        this.listenerRef = listener != null ? new WeakReference<>(listener) : null;
        // A new presenter starts with an empty number, so calling this again discards what was
        // typed.
        this.presenter = new DialPadPresenter();
        this.presenter.attachView(this);
    }

    private void initView() {
        log("init()");
        // Inflation must come before binding, because bind looks up the key and display views
        // among the inflated children.
        inflate(getContext(), R.layout.view_dial_pad, this);
        ButterKnife.bind(this);
    }

    // Logging is disabled in this build.
    private void log(String message) {
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.presenter != null) {
            // After this the presenter holds no view, so its updates are dropped until setListener
            // attaches a new one.
            this.presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        // Without a presenter the pad would be inert, so showing it is refused with a toast and
        // the visibility stays as it was; hiding is still allowed.
        if (visibility == VISIBLE && this.presenter == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
        } else {
            if (this.presenter != null) {
                // Clears the number on every call, including one that repeats the current
                // visibility.
                this.presenter.onViewVisibilityChanged();
            }
            super.setVisibility(visibility);
        }
    }

    @Override
    public void callPhoneNumber(String phoneNumber) {
        log("callPhoneNumber() phoneNumber=" + phoneNumber);
        PhoneCallListener listener = this.listenerRef != null ? this.listenerRef.get() : null;
        if (listener != null) {
            listener.onCallRequested(phoneNumber);
        }
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        log("setPhoneNumber() phoneNumber=" + phoneNumber);
        // Guards against calls arriving before binding has set the field.
        if (this.tvPhone != null) {
            this.tvPhone.setText(phoneNumber);
        }
    }

    @Override
    public void showBackspace() {
        log("showBackspace()");
        if (this.sllBackspace != null) {
            this.sllBackspace.setVisibility(VISIBLE);
        }
    }

    @Override
    public void hideBackspace() {
        log("hideBackspace()");
        if (this.sllBackspace != null) {
            // INVISIBLE rather than GONE keeps the key's space in the layout.
            this.sllBackspace.setVisibility(INVISIBLE);
        }
    }

    /**
     * Each tap handler passes its key's code to the presenter and does nothing while no presenter
     * exists; the codes must match the presenter's switch.
     */
    @OnClick(R.id.v_dp_sll_1)
    void onClickKey1() {
        log("onClickKey1()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(1);
        }
    }

    @OnClick(R.id.v_dp_sll_2)
    void onClickKey2() {
        log("onClickKey2()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(2);
        }
    }

    @OnClick(R.id.v_dp_sll_3)
    void onClickKey3() {
        log("onClickKey3()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(3);
        }
    }

    @OnClick(R.id.v_dp_sll_4)
    void onClickKey4() {
        log("onClickKey4()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(4);
        }
    }

    @OnClick(R.id.v_dp_sll_5)
    void onClickKey5() {
        log("onClickKey5()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(5);
        }
    }

    @OnClick(R.id.v_dp_sll_6)
    void onClickKey6() {
        log("onClickKey6()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(6);
        }
    }

    @OnClick(R.id.v_dp_sll_7)
    void onClickKey7() {
        log("onClickKey7()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(7);
        }
    }

    @OnClick(R.id.v_dp_sll_8)
    void onClickKey8() {
        log("onClickKey8()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(8);
        }
    }

    @OnClick(R.id.v_dp_sll_9)
    void onClickKey9() {
        log("onClickKey9()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(9);
        }
    }

    @OnClick(R.id.v_dp_sll_0)
    void onClickKey0() {
        log("onClickKey0()");
        if (this.presenter != null) {
            this.presenter.onKeyPressed(0);
        }
    }

    @OnLongClick(R.id.v_dp_sll_0)
    boolean onLongClickKey0() {
        log("onLongClickKey0()");
        if (this.presenter != null) {
            this.presenter.onLongKeyPressed(0);
            // Returning true consumes the long press, so Android does not also deliver a click
            // that would append '0' after the '+'.
            return true;
        }
        // Without a presenter the press is not consumed and falls through to a normal click.
        return false;
    }

    @OnClick(R.id.v_dp_sll_star)
    void onClickKeyStar() {
        log("onClickKeyStar()");
        if (this.presenter != null) {
            // 10 is the star code.
            this.presenter.onKeyPressed(10);
        }
    }

    @OnClick(R.id.v_dp_sll_number_sign)
    void onClickKeyNumberSign() {
        log("onClickKeyNumberSign()");
        if (this.presenter != null) {
            // 11 is the number-sign code.
            this.presenter.onKeyPressed(11);
        }
    }

    @OnClick(R.id.v_dp_srl_call)
    void onClickKeyCall() {
        log("onClickKeyCall()");
        if (this.presenter != null) {
            // 12 makes the presenter hand the number to callPhoneNumber.
            this.presenter.onKeyPressed(12);
        }
    }

    @OnClick(R.id.v_dp_sll_backspace)
    void onClickKeyBackSpace() {
        log("onClickBackSpace()");
        if (this.presenter != null) {
            // 13 deletes the last character.
            this.presenter.onKeyPressed(13);
        }
    }
}
