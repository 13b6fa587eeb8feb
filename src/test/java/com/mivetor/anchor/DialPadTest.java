package com.mivetor.anchor;

import android.view.View;
import android.widget.TextView;

import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The dial pad of the root screen: its button on the Contacts tab opens it; digits are typed and
 * deleted, and the call key calls the number once the subscription check allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

    private static final int[] DIGITS = {R.id.v_dp_sll_0, R.id.v_dp_sll_1, R.id.v_dp_sll_2, R.id.v_dp_sll_3, R.id.v_dp_sll_4,
            R.id.v_dp_sll_5, R.id.v_dp_sll_6, R.id.v_dp_sll_7, R.id.v_dp_sll_8, R.id.v_dp_sll_9};

    private SipPeer peer;

    @After
    public void closePeer() {
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void typeDeleteAndCall() throws Exception {
        // The dial pad has digits only: the other user's number is one without a "+".
        String number = "00" + Hosts.newNumber().substring(1);
        peer = Calls.peer(number);
        String user = Calls.logIn();
        RootActivity root = SignedIn.root();

        View pad = root.findViewById(R.id.a_root_dpv);
        TextView typed = root.findViewById(R.id.v_dp_tv_phone);
        type(root, number + "7");
        assertEquals(number + "7", typed.getText().toString());
        Calls.press(root, R.id.v_dp_sll_backspace);
        assertEquals(number, typed.getText().toString());
        Calls.press(root, R.id.v_dp_srl_call);
        assertEquals(View.GONE, pad.getVisibility());
        assertTrue("unpaid: payment required", Calls.paymentRequired(root));

        Hosts.setPaying(user, true);
        type(root, number);
        Calls.press(root, R.id.v_dp_srl_call);
        assertFalse(Calls.paymentRequired(root));
        CallActivity call = Calls.next(root, CallActivity.class);
        assertEquals(number, ((TextView) call.findViewById(R.id.contactNumber)).getText().toString());
        peer.awaitInvite();
        Calls.press(call, R.id.endButton);
        peer.expect("CANCEL");
    }

    /** Opens the dial pad with the Contacts tab's button and types the number. */
    private static void type(RootActivity root, String number) {
        View button = root.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, button.getVisibility());
        Calls.press(root, R.id.fab);
        assertEquals(View.VISIBLE, root.findViewById(R.id.a_root_dpv).getVisibility());
        assertTrue(root.findViewById(R.id.a_root_v_dimming_background).getVisibility() == View.VISIBLE);
        for (char digit : number.toCharArray()) {
            Calls.press(root, DIGITS[digit - '0']);
        }
    }
}
