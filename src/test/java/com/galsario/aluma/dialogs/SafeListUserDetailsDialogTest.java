/*
 * Exercises the contact dialog opened from the first Home safe-list tile in MainActivity. openTile
 * waits until the tile has been filled, clicks its first child and waits for a showing
 * SafeListUserDetailsDialog; the Intent that AppHost.next returns then checks each action. With a
 * mobile number, the dialog messages the contact through smsto:, requests a call by SMS and dials.
 * With that number blanked in the Realtime Database before MainActivity opens, the message button
 * sends e-mail through a chooser and the call button is disabled beneath a visible cover.
 */
package com.galsario.aluma.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A Home tile's contact dialog (message, request call, call; e-mail mode). */
@RunWith(RobolectricTestRunner.class)
public class SafeListUserDetailsDialogTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private static Dialog openTile(MainActivity main) {
        ViewGroup tiles = main.findViewById(R.id.content_frame).findViewById(R.id.ll_small_safe_list);
        // Waits until the first tile layout exists and holds more than one child before its first
        // child is clicked.
        assertTrue(AppHost.idleUntil(() -> tiles.findViewById(R.id.safe_list_item_layout_1) != null
                && ((ViewGroup) tiles.findViewById(R.id.safe_list_item_layout_1)).getChildCount() > 1));
        ((ViewGroup) tiles.findViewById(R.id.safe_list_item_layout_1)).getChildAt(0).performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SafeListUserDetailsDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // Each action reopens the dialog through the tile, so every check starts from a freshly
        // shown dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tileDialogMessagesRequestsACallAndCallsTheContact() {
        AppHost.member(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = AppHost.openMain().get();

        openTile(main).findViewById(R.id.safe_list_message).performClick();
        Intent sms = AppHost.next(main);
        assertEquals("smsto:+15550111", sms.getDataString());
        // The name and number come from the member data that AppHost.member(true) set up.
        assertEquals(main.getString(R.string.message_body, "Ann Lee", "Ann Lee"), sms.getStringExtra("sms_body"));

        openTile(main).findViewById(R.id.request_call).performClick();
        // The request-call text is formatted with the name, +15550100 and the name again.
        assertEquals(main.getString(R.string.message_body_request_call, "Ann Lee", "+15550100", "Ann Lee"),
                AppHost.next(main).getStringExtra("sms_body"));

        openTile(main).findViewById(R.id.call_now).performClick();
        Intent call = AppHost.next(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15550111", call.getDataString());
    }

    @Test
    public void contactWithoutMobileNumberIsReachedByEmailAndCannotBeCalled() {
        String uid = AppHost.member(true);
        // Blanks the mobile number of the contact at safe_list/0 before MainActivity opens, which
        // puts the dialog into e-mail mode.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("safe_list").child("0").child("mobile_number").setValue("");
        MainActivity main = AppHost.openMain().get();
        Dialog dialog = openTile(main);

        TextView message = dialog.findViewById(R.id.safe_list_message);
        View call = dialog.findViewById(R.id.call_now);
        View cover = dialog.findViewById(R.id.transparent_view);
        View cancel = dialog.findViewById(R.id.btn_cancel_safe_list);
        assertEquals(main.getString(R.string.safe_list_send_email), message.getText().toString());
        assertEquals("bob@example.com", ((TextView) dialog.findViewById(R.id.tv_person_tel)).getText().toString());
        assertFalse(call.isEnabled());
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The cover must match the call button's height, and the cancel button must be laid out
        // inside the dialog's view.
        assertEquals(call.getHeight(), cover.getHeight());
        assertTrue(cancel.getHeight() > 0);
        assertTrue(cancel.getBottom() <= dialog.findViewById(R.id.safe_list_user_details_view).getHeight());

        message.performClick();
        // The click yields a chooser whose EXTRA_INTENT carries the ACTION_SEND e-mail.
        Intent email = AppHost.next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("bob@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
