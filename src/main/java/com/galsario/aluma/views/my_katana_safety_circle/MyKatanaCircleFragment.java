/*
 * Shows the user's safety circle: it loads the profile's safe-list contacts from Firebase into
 * mySafeList, shows them through MySafetyCircleAdapter or an empty-state screen, and opens
 * AddContactActivity to add or edit a contact. Two asynchronous sources feed updateUI. The
 * feature-flag subscription started in onCreate sets numberOfCircleUsers. getMyProfile, started in
 * onAttach and again after a RESULT_OK activity result, refills mySafeList. Adding is gated by the
 * plan's circle size, and a text warning appears below the list when audible and silent alerts are
 * not both covered.
 */
package com.galsario.aluma.views.my_katana_safety_circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.AddContactDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.permissions.ContactsPermission;
import com.galsario.aluma.views.additional_user_info.AdditionalUserInfoActivity;
import com.galsario.aluma.views.main.MainActivity;
import com.galsario.aluma.views.my_katana_safety_circle.add_contact.AddContactActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Implements AddContactDialog.DialogInteraction so the add dialog's two choices come back to
 * onCreateNewContact and onGetContactFromPhone.
 */
public class MyKatanaCircleFragment extends BaseFragment implements AddContactDialog.DialogInteraction {

    @BindView(R.id.ll_my_circle)
    LinearLayout ll_root_layout;
    @BindView(R.id.my_circle_screen)
    NestedScrollView myCircleScreen;
    @BindView(R.id.my_cricle_empty_state_screen)
    RelativeLayout myCircleEmptyStateScreen;
    @BindView(R.id.btn_add_contact)
    Button emptyStateAddContact;
    @BindView(R.id.rv_safety_circle)
    RecyclerView rvSafetyCircle;
    @BindView(R.id.iv_add_contact)
    ImageView ivAddContact;

    /**
     * Host-activity callbacks are set in onAttach and cleared in onDetach; each stays null when
     * the host doesn't implement its interface, and every use checks for null.
     */
    private DoneButton doneButtonListener;
    private UpdateSSNWarning showWarningListener;
    private SSNGood listener;
    private MySafetyCircleAdapter adapter;
    /**
     * Contacts from the last successful profile load; setSafeList copies its elements into the
     * adapter's own list, while AddContactActivity is handed this list itself.
     */
    private ArrayList<SafeListUser> mySafeList = new ArrayList<>();
    /**
     * Plan value from FeatureFlagProvider, compared against FeatureKey strings; it is null until
     * the subscription first emits, which makes every equals check in onAddButtonPressed false.
     */
    private String numberOfCircleUsers;

    /**
     * Recounted by safetyListNoHandle when an add button is pressed or a row is tapped. A contact with both
     * flags counts in both.
     */
    private int audibleNo = 0;
    private int silentNo = 0;

    public MyKatanaCircleFragment() {
    }

    /**
     * The arguments bundle is empty; nothing shown here reads it.
     */
    public static MyKatanaCircleFragment newInstance() {

        MyKatanaCircleFragment fragment = new MyKatanaCircleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each emission stores the plan and redraws, and it is observed on the main thread because
        // updateUI touches views.
        getCompositeDisposable().add(FeatureFlagProvider.Companion.getInstance().numberOfCircleUsers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        numberOfCircleUsers -> {
                            MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery(FeatureKey.CIRCLE_OF_7.toString());
                            MyKatanaCircleFragment.this.numberOfCircleUsers = numberOfCircleUsers;
                            updateUI(numberOfCircleUsers);
                        }
                ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_my_circle, container, false);
        // Binding must come before initRecyclerView, which uses rvSafetyCircle; the unbinder
        // returned here nulls the bound fields when unbound.
        setUnbinder(ButterKnife.bind(this, view));

        initRecyclerView();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        MixpanelManager.NavigationEvents.navigateSafeList();
        // A host that does not implement one of the interfaces leaves that listener null rather
        // than failing.
        try {
            listener =  (SSNGood) context;
        } catch (Exception e) {
        }

        try {
            doneButtonListener = (DoneButton) context;
        } catch (Exception e){
        }

        try {
            showWarningListener = (UpdateSSNWarning) context;
        } catch (Exception e){
        }

        // Loading starts here, before onCreateView, so the result may arrive while there is no
        // view, in which case updateUI returns early.
        getMyProfile();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        doneButtonListener = null;
        showWarningListener = null;
    }

    @OnClick(R.id.btn_add_contact)
    public void onAddButtonPressed(){

        // Recount first so the counts later passed to AddContactActivity match the current list.
        safetyListNoHandle();
        // An empty list always opens the add dialog. Example: with 3 contacts on the CIRCLE_OF_3
        // plan the second check blocks, while with 2 it falls through to the add dialog; on
        // CIRCLE_OF_1 any non-empty list is blocked.
        if (mySafeList.size() != 0) {
            if (mySafeList.size() >= 1 && FeatureKey.CIRCLE_OF_1.toString().equals(numberOfCircleUsers)) {
                ErrorDialog.ShowEditDialog(getString(R.string.premium_feature), getString(R.string.circle_of_7_error), getString(R.string.ok), null, new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {
                    }
                }, getActivity());
            } else if (mySafeList.size() >= 3 && FeatureKey.CIRCLE_OF_3.toString().equals(numberOfCircleUsers)) {
                ErrorDialog.ShowEditDialog(getString(R.string.premier_feature), getString(R.string.circle_of_3_error), getString(R.string.ok), null, new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {
                    }
                }, getActivity());

            } else {
                AddContactDialog.ShowDialog(getActivity(), MyKatanaCircleFragment.this);
            }
        } else {
            AddContactDialog.ShowDialog(getActivity(), MyKatanaCircleFragment.this);
        }
    }

    @OnClick(R.id.iv_add_contact)
    public void onAddContactButtonPressed(){
        // The header icon and the empty-state button share one path, including the plan limits.
        onAddButtonPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever the request code, reloads the profile so an added or edited
        // contact shows up.
        if (resultCode == Activity.RESULT_OK) {

            getMyProfile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied result and other codes go to super.
        if (Const.IntentData.REQUEST_CODE_ASK_CONTACTS_PERMISSIONS == requestCode) {

            if (ContactsPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity())) {

                // Granted after asking, so it continues to the phonebook flow just as the callback
                // given in onGetContactFromPhone does.
                addFromPhonebook();
            } else {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreateNewContact() {

        // A RESULT_OK result reloads the profile in onActivityResult.
        AddContactActivity.StartActivity(getActivity(), Tools.getFirstAvailableLocalId(mySafeList), false, null, Const.IntentData.ADD_USER_RESULT_CODE,
                audibleNo, silentNo, mySafeList);
    }

    @Override
    public void onGetContactFromPhone() {

        String[] permissions = new String[]{getContext().getResources().getString(R.string.read_contacts_permission)};
        // addFromPhonebook is given as the callback; a result that arrives through
        // onRequestPermissionsResult reaches it there instead.
        ContactsPermission.handleContactsPermissions(getActivity(), permissions, MyKatanaCircleFragment.this::addFromPhonebook);
    }

    private void addFromPhonebook() {
        // Same call as onCreateNewContact except the third argument is true.
        AddContactActivity.StartActivity(getActivity(), Tools.getFirstAvailableLocalId(mySafeList), true, null, Const.IntentData.ADD_USER_RESULT_CODE,
                audibleNo, silentNo, mySafeList);
    }

    private void updateUI(String numberOfCircleUsers) {

        // Hidden on every redraw; only the AdditionalUserInfoActivity branch below shows it again.
        if (doneButtonListener != null) doneButtonListener.onHideDoneButton();
        // Without a view (before onCreateView or after onDestroyView) there is nothing to show.
        if (getView() == null) return;

        // Drops warning text added by an earlier call so repeated redraws don't stack messages.
        if (ll_root_layout != null) ll_root_layout.removeAllViews();

        if (mySafeList != null && !mySafeList.isEmpty()) {
            if (myCircleScreen != null) myCircleScreen.setVisibility(View.VISIBLE);
            if (myCircleEmptyStateScreen != null) myCircleEmptyStateScreen.setVisibility(View.GONE);
            // adapter exists here because getView() is non-null only after onCreateView, which
            // builds it.
            adapter.setSafeList(mySafeList, numberOfCircleUsers);

            // The add icon hides only when the list size equals MAX_NUMBER_SAFE_LIST_MEMBERS
            // exactly.
            if (mySafeList.size() != Const.Control.MAX_NUMBER_SAFE_LIST_MEMBERS) {
                ivAddContact.setVisibility(View.VISIBLE);
            } else {
                ivAddContact.setVisibility(View.GONE);
            }

            if (mySafeList.size() != 0) {

                boolean hasAudibleAlertUser = false;
                boolean hasSilentAlertUser = false;
                // true once both alert types are covered, by one user or by two
                boolean hasBothAlertUsers = false;

                // Example: for [panic-only, silent-only] the first sets audible, then the silent
                // user finds it and sets both; a single user with both flags sets both and ends
                // the loop.
                for (SafeListUser safeListUser : mySafeList) {

                    if (safeListUser.is_panic && safeListUser.is_silent) {
                        hasBothAlertUsers = true;
                        break;

                    } else if (safeListUser.is_panic) {

                        if (hasSilentAlertUser) {
                            hasBothAlertUsers = true;
                        }
                        hasAudibleAlertUser = true;

                    } else if (safeListUser.is_silent) {

                        if (hasAudibleAlertUser) {
                            hasBothAlertUsers = true;
                        }
                        hasSilentAlertUser = true;
                    }
                }

                // In AdditionalUserInfoActivity full coverage shows the done button, otherwise the
                // add_ssn prompt; in MainActivity full coverage shows nothing. Any other host gets
                // no message.
                if (getActivity() instanceof AdditionalUserInfoActivity) {
                    if (hasBothAlertUsers) {
                        if (doneButtonListener != null)
                            doneButtonListener.onShowDoneButton();
                        return;
                    } else {
                        ll_root_layout.addView(createAddSSNUserTextView(getString(R.string.add_ssn)));
                        return;
                    }

                } else if (getActivity() instanceof MainActivity) {

                    if (hasBothAlertUsers)
                        return;
                    else {
                        // With no audible user, including when no user has either flag, the
                        // silent_alert_list_warning_message text is shown; otherwise an audible
                        // user exists but no silent one, because a silent user seen before or
                        // after it would have set both.
                        if (!hasAudibleAlertUser) {
                            ll_root_layout.addView(createAddSSNUserTextView(getString(R.string.silent_alert_list_warning_message)));
                        } else {
                            ll_root_layout.addView(createAddSSNUserTextView(getString(R.string.audible_alert_list_warning_message)));
                        }
                    }

                }

            }

        } else {
            // An empty or missing list swaps to the empty-state screen.
            if (myCircleEmptyStateScreen != null) myCircleEmptyStateScreen.setVisibility(View.VISIBLE);
            if (myCircleScreen != null) myCircleScreen.setVisibility(View.GONE);
        }
    }

    private TextView createAddSSNUserTextView(String textTobeShown) {

        // Built in code for each warning and added to ll_root_layout, centred by the layout
        // gravity.
        TextView addUserView = new TextView(getContext());

        addUserView.setText(textTobeShown);
        addUserView.setTextColor(getResources().getColor(R.color.gray_dark));
        addUserView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;
        addUserView.setLayoutParams(params);

        return addUserView;
    }

    private void getMyProfile() {

        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User user) {

                // Called on every successful result, even with a null user, before the null check.
                if (showWarningListener != null){
                    showWarningListener.showWarning(user);
                }

                if (user != null) {

                    // Cleared first so a reload replaces the list instead of appending; a null
                    // user leaves the old list and view untouched.
                    mySafeList.clear();
                    // isSSNGood reports whether the circle has at least one contact.
                    if (user.safe_list == null || user.getSafeListUsers().isEmpty()) {

                        if (listener != null)
                            listener.isSSNGood(false);
                    } else {
                        mySafeList.addAll(user.getSafeListUsers());
                        if (listener != null)
                            listener.isSSNGood(true);
                    }

                    updateUI(numberOfCircleUsers);
                }
            }

            @Override
            public void onProfileFailed() {
                // Try again, the bottom button, repeats the whole load; the top button does
                // nothing.
                ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                        getString(R.string.something_wrong_fetching_ssn), null, getString(R.string.try_again)
                        , new ErrorDialog.ErrorDialogInteraction() {

                            @Override
                            public void onBottomButtonClick() {
                                getMyProfile();
                            }

                            @Override
                            public void onTopButtonClick() {

                            }
                        }, getContext());
            }
        });
    }

    private void initRecyclerView() {

        adapter = new MySafetyCircleAdapter(user -> {
            safetyListNoHandle();
            // indexOf passes the tapped contact's position in mySafeList, or -1 if it isn't there;
            // counts are refreshed first, as in onAddButtonPressed.
            AddContactActivity.StartActivity(getActivity(), mySafeList.indexOf(user),
                    false, user, Const.IntentData.ADD_USER_RESULT_CODE, audibleNo, silentNo, mySafeList);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvSafetyCircle.setLayoutManager(layoutManager);
        // Scrolling is left to the enclosing NestedScrollView so the list scrolls with the rest of
        // the screen.
        rvSafetyCircle.setNestedScrollingEnabled(false);
        rvSafetyCircle.setAdapter(adapter);
    }

    private void safetyListNoHandle(){

        // Counted into locals and stored at the end. Example: [panic and silent, panic only] gives
        // audibleNo 2 and silentNo 1.
        int localAudible = 0;
        int localSilent = 0;
        for (SafeListUser user : mySafeList){
            if (user.is_panic){
                localAudible += 1;
            }
            if (user.is_silent){
                localSilent += 1;
            }
        }
        audibleNo = localAudible;
        silentNo = localSilent;
    }

  /**
   * Receives the profile on every successful load, possibly null.
   */
  public interface UpdateSSNWarning{
        void showWarning(User user);
  }

    /**
     * false when the profile has no safe-list contacts, true otherwise.
     */
    public interface SSNGood {
        void isSSNGood(boolean isGood);
    }

    /**
     * Hide is sent on each updateUI; show only when AdditionalUserInfoActivity hosts the fragment
     * and both alert types are covered.
     */
    public interface DoneButton{
        void onHideDoneButton();
        void onShowDoneButton();
    }


}
