/*
 * Shows one row for each current IssueManager issue that IssueFactory has a strategy for. Tapping
 * a row logs the tap and starts the matching fix, such as a system settings screen, the location
 * permission flow, the safety service, AddContactActivity or OTAUpdateActivity. On every resume
 * the activity draws the known list, reruns IssueManager.checkIssue, and then redraws or finishes
 * on the UI thread. It also reloads the profile so that safe-list fixes work on fresh contacts.
 */
package com.galsario.aluma.views.fix_issues;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.issue.IssueFactory;
import com.galsario.aluma.utils.managers.issue.IssueManager;
import com.galsario.aluma.utils.managers.issue.IssueStrategy;
import com.galsario.aluma.utils.permissions.LocationPermission;
import com.galsario.aluma.views.device_update.OTAUpdateActivity;
import com.galsario.aluma.views.my_katana_safety_circle.add_contact.AddContactActivity;

import java.util.ArrayList;

/**
 * Lists IssueManager's current issues; tapping one starts its fix. The list is checked again on
 * every resume, and the screen closes once no issue is left. The subscription fix returns
 * RESULT_OK, on which MainActivity opens the subscription details.
 */
public class FixIssueActivity extends BaseActivity {

    /**
     * Starts as the FireUser extra and is replaced whenever a profile fetch succeeds. The
     * SSN_REJECTION fix and editSafeList read it.
     */
    private User user;
    private LinearLayout llIssues;

    public static void StartActivity(Activity activity, User user) {
        activity.startActivity(createIntent(activity, user));
    }

    /**
     * The caller only gets RESULT_OK through the NOT_SUBSCRIBED fix.
     */
    public static void StartActivityForResult(Activity activity, User user, int requestCode) {
        activity.startActivityForResult(createIntent(activity, user), requestCode);
    }

    private static Intent createIntent(Activity activity, User user) {
        Intent intent = new Intent(activity, FixIssueActivity.class);
        intent.putExtra("FireUser", user);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fix_issue);
        user = getIntent().getParcelableExtra("FireUser");
        llIssues = findViewById(R.id.ll_issues);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws the last known issues right away, so the screen is not empty while the fresh check
        // runs.
        showIssues();
        // The callback is wrapped in runOnUiThread before it touches views. When no issue remains
        // the activity finishes.
        IssueManager.checkIssue(this, hasIssues -> runOnUiThread(() -> {
            if (hasIssues) showIssues();
            else finish();
        }));
        // The safe list may have changed in AddContactActivity, so the profile is read again.
        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User me) {
                // A null profile keeps the current user.
                if (me != null) user = me;
            }

            @Override
            public void onProfileFailed() {
            }
        });
    }

    private void showIssues() {
        // Clears the old rows first, so calling this again does not duplicate them.
        llIssues.removeAllViews();
        // A copy, as the issue check refills the shared list on other threads.
        for (IssueManager.IssueType issueType : new ArrayList<>(IssueManager.getListOfIssues())) {
            IssueStrategy strategy = IssueFactory.getInstance().getIssueStrategy(issueType);
            // Issue types without a strategy get no row.
            if (strategy == null) continue;
            View item = getLayoutInflater().inflate(R.layout.item_fix_issue, llIssues, false);
            ((ImageView) item.findViewById(R.id.iv_issue_icon)).setImageResource(strategy.getIcon());
            ((TextView) item.findViewById(R.id.tv_issue_title)).setText(strategy.getTitle());
            ((TextView) item.findViewById(R.id.tv_issue_description)).setText(strategy.getDescription());
            // Each row captures its own issue type.
            item.setOnClickListener(v -> fixIssue(issueType));
            llIssues.addView(item);
        }
    }

    private void fixIssue(IssueManager.IssueType issueType) {
        // The tap is logged before the fix starts, for every issue type.
        MixpanelManager.FixIssueEvents.fixItClicked(issueType);
        switch (issueType) {
            case LOCATION_OFF:
            case LOCATION_ACCURACY:
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case LOCATION_PERMISSION_DENIED:
            case LOCATION_PERMISSION_REDUCED:
                // Location permission issues are handed to
                // LocationPermission.handleLocationPermissions with this activity and a null
                // second argument.
                LocationPermission.handleLocationPermissions(this, null);
                break;
            case BLUETOOTH_IS_OFF:
                // Opens the system dialog that asks the user to turn Bluetooth on.
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                break;
            case BLUETOOTH_DEVICE_NOT_CONNECTED:
                // The safety service connects the paired device when it starts.
                ToolsServices.handleKATANASafetyService(this);
                break;
            case SAFELIST_IS_EMPTY:
            case SAFELIST_MISSING_ALERT:
                // Passing null opens the form for a new contact.
                editSafeList(null);
                break;
            case SSN_REJECTION:
                // The first contact that can be reached neither by e-mail nor by SMS, as IssueManager
                // counts it.
                for (SafeListUser sl : user.getSafeListUsers()) {
                    // Matches a contact with both channels off, or with only SMS on but an empty
                    // number, or with only e-mail on but an empty address. For example, is_email
                    // false, is_sms true and mobile_number "" matches the second clause. If no
                    // contact matches, nothing opens.
                    if ((!sl.is_email && !sl.is_sms) || (!sl.is_email && sl.mobile_number.equals("")) || (!sl.is_sms && sl.email.equals(""))) {
                        editSafeList(sl);
                        // This break leaves only the for loop. The break after the loop then
                        // leaves the switch.
                        break;
                    }
                }
                break;
            case WALLET_NEEDS_UPDATE:
                OTAUpdateActivity.StartActivity(this);
                break;
            case NOT_SUBSCRIBED:
                // The activity finishes at once with RESULT_OK. Only a caller that used
                // StartActivityForResult receives this result.
                setResult(RESULT_OK);
                finish();
                break;
            case DATA_SAVER_NOT_WHITELISTED:
                // The package URI targets this app's own entry in the background data settings.
                startActivity(new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + getPackageName())));
                break;
        }
    }

    /**
     * Opens AddContactActivity as MyKatanaCircleFragment does: a new contact when null, else the
     * given one for editing.
     */
    private void editSafeList(SafeListUser contact) {
        // Works on a copy of the safe list, which is also the list handed to AddContactActivity.
        ArrayList<SafeListUser> safeList = new ArrayList<>(user.getSafeListUsers());
        int audibleNo = 0;
        int silentNo = 0;
        for (SafeListUser sl : safeList) {
            // Counts the contacts with audible and with silent alerts. For one panic-only contact
            // and one contact with both, audibleNo is 2 and silentNo is 1.
            if (sl.is_panic) audibleNo++;
            if (sl.is_silent) silentNo++;
        }
        // A new contact gets the first free local id from Tools. An existing contact gets its
        // index in the copied list.
        AddContactActivity.StartActivity(this, contact == null ? Tools.getFirstAvailableLocalId(safeList) : safeList.indexOf(contact),
                false, contact, Const.IntentData.ADD_USER_RESULT_CODE, audibleNo, silentNo, safeList);
    }
}
