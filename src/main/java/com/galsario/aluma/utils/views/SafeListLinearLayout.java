/*
 * Shows the user's safe-list contacts as a grid of up to two rows of small tiles, followed by an
 * add tile while there is room. Loading runs in two steps: the circle-size feature value is
 * fetched first (only through the one-argument constructor), then the profile is fetched and its
 * safe list is copied into safeListUsers before drawViews builds the tiles. Contact tiles open a
 * details dialog whose actions compose an SMS, an email or a dial intent. The add tile checks the
 * circle size before opening AddContactDialog, whose two callbacks start AddContactActivity. Every
 * activity launch casts mContext to BaseActivity, so the view must be created with one.
 */
package com.galsario.aluma.utils.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.AddContactDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.dialogs.SafeListUserDetailsDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.permissions.ContactsPermission;
import com.galsario.aluma.utils.permissions.PermissionListener;
import com.galsario.aluma.views.my_katana_safety_circle.add_contact.AddContactActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class SafeListLinearLayout extends LinearLayout implements AddContactDialog.DialogInteraction {

    /**
     * Replaced on each getSafeListUsers call. It is shared by tile drawing, the add-tile size
     * checks and the add-contact screens.
     */
    private ArrayList<SafeListUser> safeListUsers;
    /**
     * Used only to leave out the add tile when the list holds exactly this many contacts.
     */
    private static final int MAX_NUMBER_OF_SAFE_LIST_USERS = 7;

    /**
     * Set from the profile callback, null included, and read for the signed-in user's name and
     * number in message bodies.
     */
    User mUser;
    Context mContext;

    /**
     * Feature value compared with FeatureKey names in the add-tile click. It stays null when the
     * view is built through the attribute-set constructors, and then neither limit branch matches.
     */
    private String numberOfUsers;

    /**
     * First row of tiles, found in the inflated layout by drawViews.
     */
    private LinearLayout ll_itemLayout_1;
    /**
     * Second row, hidden when there are at most three contacts.
     */
    private LinearLayout ll_itemLayout_2;

    public SafeListLinearLayout(Context context) {
        super(context);
        mContext = context;
        getUserSubType();
    }

    public SafeListLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        getSafeListUsers();
    }

    public SafeListLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        getSafeListUsers();
    }

    public SafeListLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        getSafeListUsers();
    }

    /**
     * Fetches on the io scheduler and delivers on the main thread, so onNext can touch views. Each
     * value logs an analytics event, stores the circle size and then loads the list. A failure
     * offers a retry that repeats this whole fetch.
     */
    public void getUserSubType(){

        FeatureFlagProvider provider = FeatureFlagProvider.Companion.getInstance();

        provider.numberOfCircleUsers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery(FeatureKey.CIRCLE_OF_7.toString());
                        numberOfUsers = s;
                        getSafeListUsers();
                        onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showFetchError(() -> getUserSubType());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * The error dialog for a failed circle load; its bottom button runs the retry.
     */
    private void showFetchError(Runnable retry) {
        ErrorDialog.ShowEditDialog(mContext.getString(R.string.error_title),
                mContext.getString(R.string.something_wrong_fetching_ssn),
                null,
                mContext.getString(R.string.try_again),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {
                        retry.run();
                    }
                },
                getContext());
    }

    /**
     * Each call starts over with a new list. If the profile is null, drawViews is never called; an
     * empty safe list shows the add tile alone. A failed fetch shows an error dialog, and its
     * bottom button retries this method.
     */
    public void getSafeListUsers(){
        safeListUsers = new ArrayList<>();

        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User user) {
                mUser = user;
                // mUser is assigned before this check, so a null profile also clears it.
                if(user != null){
                    safeListUsers.clear();
                    // Both the raw field and the derived list must be non-empty, or the list stays
                    // empty and only the add tile is drawn.
                    if(user.safe_list != null && !user.getSafeListUsers().isEmpty()){
                        safeListUsers.addAll(user.getSafeListUsers());
                    }
                    drawViews();
                }
            }

            @Override
            public void onProfileFailed() {
                showFetchError(() -> getSafeListUsers());
            }
        });
    }

    /**
     * Tiles are split by list size. For example, 2 contacts give row one 2 tiles plus the add
     * tile. With 4, row one holds 3 and row two holds the fourth plus add. With 6, row one holds 4
     * and row two holds 2 plus add. With 7, row two holds 3 and no add tile.
     */
    private void drawViews(){
        // Inflating with this as the root attaches the layout to this view, so the rows are found
        // through the returned view.
        View view = inflate(getContext(), R.layout.safe_list_linear_layout, this);

        ll_itemLayout_1 = view.findViewById(R.id.safe_list_item_layout_1);
        ll_itemLayout_2 = view.findViewById(R.id.safe_list_item_layout_2);
        if(safeListUsers != null){
            if(safeListUsers.size() <= 3){
                ll_itemLayout_2.setVisibility(GONE);
                for(int i = 0; i < safeListUsers.size(); i++){
                    ll_itemLayout_1.addView(getItemView(i));
                }
                ll_itemLayout_1.addView(getAddContactButton());
            }else if(safeListUsers.size() == 4){
                ll_itemLayout_2.setVisibility(VISIBLE);
                for(int i = 0; i < 3; i++){
                    ll_itemLayout_1.addView(getItemView(i));
                }
                ll_itemLayout_2.addView(getItemView(3));
                ll_itemLayout_2.addView(getAddContactButton());
            }else if(safeListUsers.size() >= 5){
                ll_itemLayout_2.setVisibility(VISIBLE);
                for(int i = 0; i < 4; i++){
                    ll_itemLayout_1.addView(getItemView(i));
                }
                // Every contact past the fourth goes to row two. The loop has no upper bound of
                // its own.
                for(int i = 4; i < safeListUsers.size(); i++){
                    ll_itemLayout_2.addView(getItemView(i));
                }
                // Only a size of exactly seven hides the add tile, so a larger list would still
                // show it.
                if(safeListUsers.size() != MAX_NUMBER_OF_SAFE_LIST_USERS){
                    ll_itemLayout_2.addView(getAddContactButton());
                }
            }
        }
    }

    /**
     * position must be a valid index into safeListUsers. The tile is inflated unattached and is
     * added to a row by drawViews.
     */
    private View getItemView(int position){
        Context context = getContext();
        View safeListView = LayoutInflater.from(context).inflate(R.layout.item_safe_list_small, null, false);
        TextView textViewPersonNameInitials = safeListView.findViewById(R.id.txt_person_initials);
        ImageView imageViewPersonImage = safeListView.findViewById(R.id.image);
        TextView textViewPersonName = safeListView.findViewById(R.id.txt_person_name);

        SafeListUser user = safeListUsers.get(position);

        // Warn when the contact has no usable way to be notified
        if((!user.is_email && !user.is_sms) || (!user.is_email && user.mobile_number.isEmpty()) || (!user.is_sms && user.email.isEmpty())) {
            ImageView warning = safeListView.findViewById(R.id.ssn_warning);
            warning.setVisibility(VISIBLE);
        }

        textViewPersonName.setText(Tools.unescapeEmoji(user.full_name));
        // A missing photo still leaves the initials visible. An image is only loaded when the URL
        // text is non-empty.
        String personInitials = getPersonInitials(user.first_name, user.last_name);
        textViewPersonNameInitials.setText(personInitials);
        if(!TextUtils.isEmpty(user.image)) {
            ImageLoader.getInstance().displayImage(user.image, imageViewPersonImage);
        }
        // The listener captures this contact, so each tile's dialog acts on its own entry.
        safeListView.setOnClickListener((view)-> SafeListUserDetailsDialog.ShowDialog(getContext(), user, new SafeListUserDetailsDialog.DialogInteraction() {
            @Override
            public void onMessage() {
                // The signed-in user's full name fills both format slots. SMS is preferred
                // whenever the contact has a mobile number, and email is the fallback.
                String message = String.format(mContext.getString(R.string.message_body), Tools.unescapeEmoji(mUser.full_name), Tools.unescapeEmoji(mUser.full_name));
                if (user.mobile_number.isEmpty()) {
                    sendEmail(message, user.email);
                } else {
                    sendSms(message, user.mobile_number);
                }
            }

            @Override
            public void onRequestCall() {
                // This body also carries the signed-in user's mobile number so the contact can
                // call back. It is routed the same way as onMessage.
                String message = String.format(mContext.getString(R.string.message_body_request_call), Tools.unescapeEmoji(mUser.full_name), mUser.mobile_number, Tools.unescapeEmoji(mUser.full_name));
                if (user.mobile_number.isEmpty()) {
                    sendEmail(message, user.email);
                } else {
                    sendSms(message, user.mobile_number);
                }
            }

            @Override
            public void onCallNow() {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + user.mobile_number));
                // The dialer opens without needing CALL_PHONE.
                ((BaseActivity) mContext).startActivityForResult(intent, Const.IntentData.CALL_SAFE_LIST_USER);
            }
        }));
        return safeListView;
    }

    /**
     * Reuses the contact tile layout, clears its image frame background and sets the add drawable
     * with the label from R.string.add.
     */
    private View getAddContactButton(){
        Context context = getContext();
        View safeListView = LayoutInflater.from(context).inflate(R.layout.item_safe_list_small, null, false);
        RelativeLayout relativeLayoutImage = safeListView.findViewById(R.id.layout_image);
        relativeLayoutImage.setBackground(null);
        TextView textViewPersonName = safeListView.findViewById(R.id.txt_person_name);
        textViewPersonName.setText(R.string.add);

        ImageView imageViewPersonImage = safeListView.findViewById(R.id.image);
        imageViewPersonImage.setBackground(getResources().getDrawable(R.drawable.btn_add_safe_contact));
        imageViewPersonImage.setOnClickListener((view)->{
            // With CIRCLE_OF_1 and one or more contacts, a premium notice is shown instead of
            // adding. With CIRCLE_OF_3 and three or more, a different notice is shown. For
            // example, CIRCLE_OF_3 with 2 contacts reaches the add dialog.
            if(safeListUsers.size() >= 1 && FeatureKey.CIRCLE_OF_1.toString().equals(numberOfUsers)){
                ErrorDialog.ShowEditDialog(getContext().getString(R.string.premium_feature),
                        getContext().getString(R.string.circle_of_7_error),
                        getContext().getString(R.string.ok),
                        null,
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {

                            }
                        }, getContext());
            }else if(safeListUsers.size() >= 3 && FeatureKey.CIRCLE_OF_3.toString().equals(numberOfUsers)){
                ErrorDialog.ShowEditDialog(getContext().getString(R.string.premier_feature),
                        getContext().getString(R.string.circle_of_3_error),
                        getContext().getString(R.string.ok),
                        null,
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {

                            }
                        }, getContext());
            } else {
                // Clicked on ADD button
                AddContactDialog.ShowDialog(mContext, this);
            }
        });
        return safeListView;
    }

    /**
     * The request code lets the hosting BaseActivity recognise the result of the SMS screen.
     */
    final void sendSms(String message, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + number));  // This ensures only SMS apps respond
        // sms_body pre-fills the message text in the SMS app.
        intent.putExtra("sms_body", message);
        ((BaseActivity) mContext).startActivityForResult(intent, Const.IntentData.SEND_SMS_REQUEST_CODE);
    }

    /**
     * Hands the recipient, the app-name string and the body to Tools.sendEmail.
     */
    final void sendEmail(String message, String email){
        Tools.sendEmail(
                getContext(),
                email,
                getContext().getResources().getString(R.string.katana_app),
                message);
    }

    /**
     * Joins the first character of each non-empty name and upper-cases the result. For example,
     * "ada" and "lovelace" give "AL", and two empty names give "".
     */
    private String getPersonInitials(String firstname, String lastname){
        String result = "";
        if(!TextUtils.isEmpty(firstname))
            result += firstname.substring(0, 1);
        if(!TextUtils.isEmpty(lastname))
            result += lastname.substring(0, 1);

        return result.toUpperCase();
    }

    /**
     * Starts the add screen with a local id derived from the current list, and passes the list
     * along as well.
     */
    @Override
    public void onCreateNewContact() {
        int localId = Tools.getFirstAvailableLocalId(safeListUsers);
        AddContactActivity.StartActivity((BaseActivity) mContext, localId, false, null, Const.IntentData.ADD_USER_RESULT_CODE, 0, 0, safeListUsers);
    }

    /**
     * The permission name comes from a string resource. addFromPhonebook runs only when the
     * listener's continueWork is called.
     */
    @Override
    public void onGetContactFromPhone() {
        String[] permissions = {mContext.getResources().getString(R.string.read_contacts_permission)};
        ContactsPermission.handleContactsPermissions((BaseActivity) mContext, permissions, new PermissionListener() {
            @Override
            public void continueWork() {
                addFromPhonebook();
            }
        });
    }

    /**
     * Same launch as onCreateNewContact except for the third argument, which is true here.
     */
    private void addFromPhonebook() {
        int localId = Tools.getFirstAvailableLocalId(safeListUsers);
        AddContactActivity.StartActivity((BaseActivity) mContext, localId, true, null, Const.IntentData.ADD_USER_RESULT_CODE, 0, 0, safeListUsers);
    }
}
