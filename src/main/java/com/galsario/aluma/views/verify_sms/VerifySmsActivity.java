/*
 * Lets a signed-in user confirm their mobile number with an SMS code. The screen is opened through
 * StartActivity with a User, which it displays, passes back to the profile screen on back or
 * cancel, and updates after a successful check. verify sends the entered code with the current
 * Firebase user's id. On success it sets verify_sms on the local User, saves the profile, and
 * leaves the next step to StepManager. resend asks the server for a new code and offers a retry
 * dialog when that fails.
 */
package com.galsario.aluma.views.verify_sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseApiResponse;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.networking.CustomResponse;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.my_profile.GeneralUserInfoActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;

import retrofit2.Call;
import retrofit2.Response;

public class VerifySmsActivity extends BaseActivity {

    @BindView(R.id.btn_back)
    ImageButton ibBack;

    @BindView(R.id.btn_menu)
    ImageButton ibMenu;

    @BindView(R.id.screen_title)
    TextView tvTitle;

    @BindView(R.id.btn_right)
    Button btnRight;

    @BindView(R.id.code)
    EditText etCode;

    @BindView(R.id.iv_toolbar_map_arrow)
    ImageView ivToolbarArrow;
    @BindView(R.id.tv_sms_number)
    TextView tvSmsTelNumber;

    /**
     * The profile received in the Intent under "FireUser"; it is edited and saved after
     * verification and passed on when leaving.
     */
    User user;

    /**
     * The User goes in as a Parcelable extra, and onCreate reads it back with the same key.
     */
    public static void StartActivity(Context context, User user) {
        Intent activity = new Intent(context, VerifySmsActivity.class);
        activity.putExtra("FireUser", user);
        context.startActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_sms);
        ButterKnife.bind(this);
        ivToolbarArrow.setVisibility(View.GONE);
        ibMenu.setVisibility(View.INVISIBLE);
        ibBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.verify_user));
        btnRight.setVisibility(View.INVISIBLE);
        // The Intent must carry a User under "FireUser"; the next line reads user.mobile_number
        // and throws NullPointerException without it.
        user = getIntent().getParcelableExtra("FireUser");
        tvSmsTelNumber.setText(String.format(getString(R.string.sms_tel_number), user.mobile_number));
    }
    @OnClick(R.id.btn_back)
    public void cancel() {
        goToMyProfile();
    }

    /**
     * Back navigation goes to the profile screen instead of the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        goToMyProfile();
    }

    /**
     * Starts the profile screen with the same User and finishes this one so it is not left
     * underneath.
     */
    private void goToMyProfile() {
        Intent activity = new Intent(VerifySmsActivity.this, GeneralUserInfoActivity.class);
        activity.putExtra("FireUser", user);
        startActivity(activity);
        finish();
    }

    @OnClick(R.id.btn_verify)
    public void verify() {
        // An empty code does nothing, with no request and no message. FirebaseAuth.getCurrentUser
        // returns null when nobody is signed in, so a signed-in user is required here.
        if(!TextUtils.isEmpty(etCode.getText().toString())) {
            Tools.hideKeyboard(this);
            showProgress();
            RetrofitClient.getClient().verifySmsApi(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                    etCode.getText().toString()).enqueue(new CustomResponse<BaseApiResponse>(this, false) {
                @Override
                public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                    super.onCustomSuccess(call, response);
                    // The flag is set before the save, so the stored profile carries it.
                    user.verify_sms = 1;
                    FirebaseWrapper.updateMyProfile(user, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            hideProgress();
                            // The choice of next screen is left to StepManager.
                            StepManager.getInstance().checkInitStep(VerifySmsActivity.this);
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            hideProgress();
                            // Here the server accepted the code but the profile save failed. The
                            // dialog gets only a try-again label and no listener.
                            ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                                    getString(R.string.error_verify_sms), null, getString(R.string.try_again),
                                    null, VerifySmsActivity.this);
                        }
                    });
                }

                // Any failed response is reported as mismatched codes.
                @Override
                public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                    super.onCustomFailed(call, response);
                    hideProgress();
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.codes_do_not_match), null, getString(R.string.try_again),
                            null, VerifySmsActivity.this);
                }
            });
        }
    }

    @OnClick(R.id.btn_resend)
    public void resend() {
        showProgress();
        // Needs a signed-in user, as in verify.
        RetrofitClient.getClient().sendSmsApi(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .enqueue(new CustomResponse<BaseApiResponse>(this, true) {
            @Override
            public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                super.onCustomSuccess(call, response);
                hideProgress();
            }

            @Override
            public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                super.onCustomFailed(call, response);
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                        getString(R.string.twilio_error), getString(R.string.cancel), getString(R.string.try_again),
                        new ErrorDialog.ErrorDialogInteraction() {
                            // The cancel choice does nothing here.
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {
                                // Try again calls resend again, which shows progress and sends a
                                // new request; this repeats for as long as failures continue and
                                // the user keeps choosing it.
                                resend();
                            }
                        }, VerifySmsActivity.this);
            }
        });
    }
}
