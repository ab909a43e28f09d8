/*
 * Shows one screen that either creates an account (when the launch flag isAccountExists is true)
 * or logs in (when it is false), and signs the user into Firebase Auth with email and password,
 * Facebook, Twitter or Google. After layout it draws two triangle backgrounds and places the three
 * social icons along a sloped line. Each provider path first passes checkAge. The social paths
 * then pass handleSocialSignInBehavior, which rejects a new user in login mode and an existing
 * user in create mode. Successful sign-ins reach handleOnAuthChange, which reads the user's record
 * under users/uid and hands work to OnBoardingViewModel, whose progress status finally lets
 * StepManager pick the next screen.
 */
package com.galsario.aluma.views.onboarding_steps.login_signup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.adapters.EmailSuggestionsAdapter;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.splash.SplashActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Locale;

import timber.log.Timber;

public class OnboardingActivity extends BaseActivity {
    /**
     * Pixel and text-size constants used only for drawing the triangles and placing the labels
     * added to them.
     */
    public static final int FORGOT_PASSWORD_PADDING = 20;
    public static final int FORGOT_PASSWORD_TOP_MARGIN = 20;
    public static final int FORGOT_PASSWORD_TEXT_SIZE = 16;
    /**
     * Corner radius for CornerPathEffect, which rounds the vertices of both filled triangles.
     */
    public static final float CORNER_PATH_EFFECT = 40f;
    /**
     * Along with the Y constant, moves the upper triangle's first vertex left and up from the
     * view's own position in its parent.
     */
    public static final int TOP_LEFT_POINT_OF_UPPER_TRIANGLE_EXTRA_PIXELS_X = 35;
    public static final int TOP_LEFT_POINT_OF_UPPER_TRIANGLE_EXTRA_PIXELS_Y = 20;
    public static final int OR_REGISTER_WITH_TEXT_SIZE = 18;
    /**
     * How far above the upper triangle view's Y the top-right vertex is placed.
     */
    public static final int ADDITIONAL_PIXELS = 100;
    /**
     * Provider id compared in handleSocialSignInBehavior to decide whether the Facebook
     * LoginManager session must also be logged out.
     */
    private static final String FACEBOOK_PROVIDER = "facebook.com";
    /**
     * Gap in pixels kept between the "or register with" caption and the triangle edge it sits
     * above.
     */
    private static final float OR_REGISTER_WITH_BOTTOM_MARGIN = 25;
    /**
     * Request code for the Google sign-in activity; onActivityResult matches it to route the
     * result to firebaseAuthWithGoogle.
     */
    private static final int GOOGLE_SIGN_IN = 898;

    /**
     * Read in handleOnAuthChange and stored as the "RememberMe" preference.
     */
    @BindView(R.id.switch_remember_me)
    SwitchCompat swRememberMe;
    /**
     * Shown only in create mode, so its visibility also serves as the mode test in checkAge and
     * handleSocialSignInBehavior.
     */
    @BindView(R.id.switch_age)
    SwitchCompat swAge;
    @BindView(R.id.age_over_13)
    TextView ageRestriction;
    @BindView(R.id.btn_create_login)
    Button btCreateLogin;
    @BindView(R.id.tv_top_label)
    TextView tvTopLabel;
    @BindView(R.id.login_buttons)
    RelativeLayout loginButtons;
    @BindView(R.id.lower_triangle)
    RelativeLayout rlLowerTriangle;
    @BindView(R.id.upper_triangle)
    RelativeLayout rlUpperTriangle;
    @BindView(R.id.tiled_background)
    RelativeLayout rlTiledBackground;
    @BindView(R.id.email)
    AutoCompleteTextView etEmail;
    @BindView(R.id.password)
    EditText etPassword;

    /**
     * SDK login buttons from the layout; the custom icons trigger them with callOnClick so the
     * SDKs run their own login flows.
     */
    private LoginButton loginFacebookButton;
    private TwitterLoginButton loginTwitterButton;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    /**
     * Facebook results reach the registered callback only when onActivityResult forwards them to
     * this manager.
     */
    private CallbackManager mCallbackManager;
    private OnBoardingViewModel onBoardingViewModel;
    /**
     * Kept as a field because the phone-confirmation dialog callback in handleOnAuthChange uses it
     * after onDataChange returns.
     */
    private User firebase_user;
    /**
     * Photo URL of the chosen Google account, passed to StepManager in handleOnAuthChange; it
     * stays null unless a Google sign-in happened in this activity.
     */
    private Uri googleImageUri = null;
    /**
     * True selects create mode, false selects login mode; it stays false when the activity is
     * started without extras.
     */
    private boolean isAccountExists = false;

    /**
     * Stores the flag under the "isAccountExists" extra, which onCreate reads back.
     */
    public static void StartActivity(final Context context, boolean isAccountExists) {
        Intent intent = new Intent(context, OnboardingActivity.class);
        intent.putExtra("isAccountExists", isAccountExists);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Bind must come before setLayout and the SDK setup, because they use the bound views.
        ButterKnife.bind(this);

        // Must run before setLayout, which picks the labels and the drawn captions from this flag.
        if (getIntent() != null && getIntent().getExtras() != null)
            isAccountExists = getIntent().getExtras().getBoolean("isAccountExists");

        setLayout();
        setFacebook();
        setTwitter();
        setGoogle();

        mAuth = FirebaseAuth.getInstance();
        onBoardingViewModel = ViewModelProviders.of(this).get(OnBoardingViewModel.class);
        // Resets the welcome step so StepManager sees it as not yet finished for this onboarding
        // pass.
        StepManager.getInstance().setWelcomeFinished(false);

        try {
            // Clears any earlier Facebook session so the login button starts a fresh login;
            // failures are ignored.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
        }

        // Fires after the view model tries to unpair devices. On FAIL the spinner is hidden and an
        // error is shown; any other status goes on to synchronize devices.
        onBoardingViewModel.getStatusOfDeviceUnpairProcess().observeEvent(this, status -> {
            if (status == Const.GeneralStatus.FAIL) {
                hideProgress();
                Timber.w("Unable to unpair devices!");
                ErrorDialog.ShowEditDialog(getBaseContext().getString(R.string.error_title),
                        getBaseContext().getString(R.string.unknown_error_something),
                        null, getBaseContext().getString(R.string.ok),
                        null, OnboardingActivity.this);
            } else {
                Timber.i("Successfully unpaired devices!");
                onBoardingViewModel.synchronizeMyDevices();
            }
        });

        // START_PROGRESS shows the spinner. STOP_PROGRESS hides it and calls
        // StepManager.checkInitStep, which decides where onboarding goes next.
        onBoardingViewModel.getProgressStatus().observe(this, status -> {
            switch (status) {
                case START_PROGRESS:
                    showProgress();
                    break;
                case STOP_PROGRESS:
                    hideProgress();
                    StepManager.getInstance().checkInitStep(this);
                    break;
            }
        });

        // Gives the email field its autocomplete suggestions.
        etEmail.setAdapter(new EmailSuggestionsAdapter(this));
    }

    /**
     * Initializes background layouts and elements within them.
     */
    private void setLayout() {
        // Initialize layout
        if (isAccountExists) {
            // In create mode the screen shows the "create an account" title, the join button and
            // the age switch with its notice; login mode hides the switch, so checkAge lets it
            // pass.
            tvTopLabel.setText(getString(R.string.create_an_account).toUpperCase());
            btCreateLogin.setText(getString(R.string.join));
            swAge.setVisibility(View.VISIBLE);
            ageRestriction.setVisibility(View.VISIBLE);
        } else {
            tvTopLabel.setText(getString(R.string.login).toUpperCase());
            btCreateLogin.setText(getString(R.string.login));
            swAge.setVisibility(View.GONE);
            ageRestriction.setVisibility(View.GONE);
        }

        // Initialize upper triangle
        rlUpperTriangle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, after layout gives the view a real size; before layout the width and
                // height are zero, so the drawable needs them from here.
                rlUpperTriangle.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Fills a triangle in the view's background. Its vertices mix the view's position
                // in its parent (getX/getY) with its own width and height.
                Drawable upperTriangleDrawable = new Drawable() {
                    // draw runs on every redraw, so this flag ensures the caption or link view is
                    // added to the layout only once.
                    private boolean labelAdded = false;

                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        Paint forgotPasswordPaint = new Paint();
                        forgotPasswordPaint.setColor(getResources().getColor(R.color.gray_creme));
                        forgotPasswordPaint.setPathEffect(new CornerPathEffect(CORNER_PATH_EFFECT));

                        Path forgotPasswordPath = new Path();
                        // For a view at (0, 300) with width 1080 and height 400, the vertices are
                        // (-35, 280), (1080, 200) and (1080, 400).
                        forgotPasswordPath.moveTo(rlUpperTriangle.getX() - TOP_LEFT_POINT_OF_UPPER_TRIANGLE_EXTRA_PIXELS_X, rlUpperTriangle.getY() - TOP_LEFT_POINT_OF_UPPER_TRIANGLE_EXTRA_PIXELS_Y);
                        forgotPasswordPath.lineTo(rlUpperTriangle.getWidth(), rlUpperTriangle.getY() - ADDITIONAL_PIXELS);
                        forgotPasswordPath.lineTo(rlUpperTriangle.getWidth(), rlUpperTriangle.getHeight());
                        forgotPasswordPath.close();
                        canvas.drawPath(forgotPasswordPath, forgotPasswordPaint);

                        // The shape is repainted each time, but the child view is added only on
                        // the first draw.
                        if (labelAdded) {
                            return;
                        }
                        labelAdded = true;

                        // Create mode gets the "or register with" caption; login mode gets the
                        // tappable forgot-password link.
                        if (isAccountExists) {
                            // Add or register line
                            TextView tvRegisterWith = new TextView(getBaseContext());
                            tvRegisterWith.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tvRegisterWith.setText(getString(R.string.or_register_with));
                            // Measuring with unspecified specs gives the text's natural height
                            // before layout, which is needed to lift the caption above the edge.
                            tvRegisterWith.measure(0, 0);
                            // Y is the edge from the first vertex to (width, height), evaluated at
                            // half the width, less the text height and margin. With the vertices
                            // (-35, 280) and (1080, 400), x = 540 gives about 342, so a 50 px
                            // caption lands near 267.
                            tvRegisterWith.setY(getYPosition(rlUpperTriangle.getX() - TOP_LEFT_POINT_OF_UPPER_TRIANGLE_EXTRA_PIXELS_X,
                                    rlUpperTriangle.getY() - TOP_LEFT_POINT_OF_UPPER_TRIANGLE_EXTRA_PIXELS_Y,
                                    rlUpperTriangle.getWidth(), rlUpperTriangle.getHeight(), rlUpperTriangle.getWidth() / 2f) - tvRegisterWith.getMeasuredHeight() - OR_REGISTER_WITH_BOTTOM_MARGIN);
                            tvRegisterWith.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            tvRegisterWith.setTextColor(getResources().getColor(R.color.black_30_transp));
                            tvRegisterWith.setTextSize(OR_REGISTER_WITH_TEXT_SIZE);
                            tvRegisterWith.setTypeface(ResourcesCompat.getFont(getBaseContext(), R.font.gotham_book));
                            // Tilts the caption by atan(height / width); a 1080 x 400 view gives
                            // about 20.3 degrees.
                            tvRegisterWith.setRotation((float) Math.toDegrees(Math.atan((double) rlUpperTriangle.getHeight() / rlUpperTriangle.getWidth())));
                            rlUpperTriangle.addView(tvRegisterWith);
                        } else {
                            // Add forgot password
                            TextView forgotPassword = new TextView(getBaseContext());
                            LinearLayout.LayoutParams forgotPasswordLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            forgotPasswordLayout.setMargins(0, FORGOT_PASSWORD_TOP_MARGIN, 0, 0);
                            forgotPassword.setLayoutParams(forgotPasswordLayout);
                            forgotPassword.setPadding(FORGOT_PASSWORD_PADDING, FORGOT_PASSWORD_PADDING, FORGOT_PASSWORD_PADDING, FORGOT_PASSWORD_PADDING);
                            forgotPassword.setText(getText(R.string.forgot_password));
                            forgotPassword.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            forgotPassword.setTextColor(getResources().getColor(R.color.black_30_transp));
                            forgotPassword.setTextSize(FORGOT_PASSWORD_TEXT_SIZE);
                            forgotPassword.setTypeface(ResourcesCompat.getFont(getBaseContext(), R.font.gotham_book));
                            // Tapping the link runs forgotPassword, which uses whatever is in the
                            // email field.
                            forgotPassword.setOnClickListener(v -> forgotPassword());
                            rlUpperTriangle.addView(forgotPassword);
                        }
                    }

                    @Override
                    public void setAlpha(int i) {
                    }

                    @Override
                    public void setColorFilter(@Nullable ColorFilter colorFilter) {
                    }

                    @Override
                    public int getOpacity() {
                        return 0;
                    }
                };
                // Installing the drawable triggers its draw, which adds the caption or link.
                rlUpperTriangle.setBackground(upperTriangleDrawable);
            }
        });

        // Initialize lower triangle
        rlLowerTriangle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The same run-once pattern as the upper triangle, so the shape is built from the
                // laid-out size.
                rlLowerTriangle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Drawable lowerTriangleDrawable = new Drawable() {
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        // Drawing the lower left triangle
                        Paint lowerTrianglePaint = new Paint();
                        lowerTrianglePaint.setColor(getResources().getColor(R.color.gray_creme));
                        lowerTrianglePaint.setPathEffect(new CornerPathEffect(CORNER_PATH_EFFECT));

                        Path lowerTrianglePath = new Path();
                        // For Y = 1200, width 1080 and height 1600 with X = 0, the vertices are
                        // (0, 1400), (540, 1600) and (0, 1600).
                        lowerTrianglePath.moveTo(rlLowerTriangle.getX(), rlLowerTriangle.getY() + (rlLowerTriangle.getHeight() - rlLowerTriangle.getY()) / 2f);
                        lowerTrianglePath.lineTo(rlLowerTriangle.getWidth() / 2f, rlLowerTriangle.getHeight());
                        lowerTrianglePath.lineTo(rlLowerTriangle.getX(), rlLowerTriangle.getHeight());
                        lowerTrianglePath.close();

                        canvas.drawPath(lowerTrianglePath, lowerTrianglePaint);

                    }

                    @Override
                    public void setAlpha(int i) {
                    }

                    @Override
                    public void setColorFilter(@Nullable ColorFilter colorFilter) {
                    }

                    @Override
                    public int getOpacity() {
                        return 0;
                    }
                };
                rlLowerTriangle.setBackground(lowerTriangleDrawable);
            }
        });

        // Add buttons for social media sign in
        ViewTreeObserver.OnGlobalLayoutListener buttonsListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on first call so the icons are added only once; adding them again would
                // duplicate the buttons.
                rlTiledBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Spread the buttons evenly over 3/4 of the background width
                float facebookX = rlTiledBackground.getWidth() * 3 / 4f / 4f;
                // The three icons sit at 1/4, 2/4 and 3/4 of three quarters of the width; a 1080
                // px width gives X of 202.5, 405 and 607.5.
                float twitterX = rlTiledBackground.getWidth() * 3 / 4f * 2f / 4f;
                float googleX = rlTiledBackground.getWidth() * 3 / 4f * 3f / 4f;

                //Calculate facebookY, twitterY and googleY
                float xyPoint1 = rlTiledBackground.getX();
                // The icons follow a line from (X, Y + (height - Y) / 4) to (3/4 of the width,
                // height).
                float xyPoint1Y = rlTiledBackground.getY() + (rlTiledBackground.getHeight() - rlTiledBackground.getY()) / 4f;
                float xyPoint2 = (rlTiledBackground.getWidth()) / 2f + (rlTiledBackground.getWidth()) / 4f;
                float xyPoint2Y = rlTiledBackground.getHeight();

                // Each icon's center Y lies on that line. With X = Y = 0, width 1080 and height
                // 1600, the line runs from (0, 400) to (810, 1600), giving Y of 700, 1000 and
                // 1300.
                float facebookY = getYPosition(xyPoint1, xyPoint1Y, xyPoint2, xyPoint2Y, facebookX);
                float twitterY = getYPosition(xyPoint1, xyPoint1Y, xyPoint2, xyPoint2Y, twitterX);
                float googleY = getYPosition(xyPoint1, xyPoint1Y, xyPoint2, xyPoint2Y, googleX);

                //Set transparency of background
                rlTiledBackground.setAlpha(0.3f);

                // Set facebook
                ImageButton facebook = getIcon("Facebook", R.drawable.facebook_icon, facebookX, facebookY);
                // Each icon goes through its createLoginAccount method, which applies the age
                // check before starting the provider flow.
                facebook.setOnClickListener(v -> createLoginAccountFacebook());
                loginButtons.addView(facebook);

                //Set twitter
                ImageButton twitter = getIcon("Twitter", R.drawable.twitter_icon, twitterX, twitterY);
                twitter.setOnClickListener(v -> createLoginAccountTwitter());
                loginButtons.addView(twitter);

                //Set google
                ImageButton google = getIcon("Google", R.drawable.google_plus_icon, googleX, googleY);
                google.setOnClickListener(v -> createLoginAccountGoogle());
                loginButtons.addView(google);
            }
        };
        rlTiledBackground.getViewTreeObserver().addOnGlobalLayoutListener(buttonsListener);
    }

    /**
     * Requests an ID token together with the email; firebaseAuthWithGoogle needs that token to
     * build the Firebase credential.
     */
    private void setGoogle() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        final String idToken = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(idToken)
                .requestEmail()
                .build();
        // createLoginAccountGoogle tests this client for null before launching the sign-in intent.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void setTwitter() {
        loginTwitterButton = findViewById(R.id.twitter_login_button);
        // A successful Twitter login goes on to Firebase through handleTwitterSession. The button
        // receives its result only through the forwarding in onActivityResult.
        loginTwitterButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                handleTwitterSession(result.data);
            }

            @Override
            public void failure(TwitterException e) {
                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, e);
                ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.twitter_auth_error),
                        null, getString(R.string.ok), null, OnboardingActivity.this);
            }

        });
    }

    private void setFacebook() {
        // Initialize Facebook Login button
        mCallbackManager = CallbackManager.Factory.create();
        loginFacebookButton = findViewById(R.id.facebook_login_button);

        // Asks Facebook for the email and public profile.
        loginFacebookButton.setReadPermissions("email", "public_profile");

        // Success passes the access token to handleFacebookAccessToken; a cancel is ignored; an
        // error is logged and shown.
        loginFacebookButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancelled, do nothing
            }

            @Override
            public void onError(FacebookException error) {
                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, error);
                ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.facebook_auth_error),
                        null, getString(R.string.ok), null, OnboardingActivity.this);
            }
        });
    }

    /**
     * Sends password reset email (if given valid email) after click on "Forgot password?" text
     */
    public void forgotPassword() {
        // With an empty email the field gets focus and a hint appears. Otherwise a confirmation
        // dialog shows the address, and the reset email is sent only when the user presses its
        // bottom button.
        if (!TextUtils.isEmpty(etEmail.getText().toString())) {
            ErrorDialog.ShowEditDialog(getString(R.string.forgot_password_title), String.format("%s\n%s", getString(R.string.forgot_password_message),
                    etEmail.getText().toString()), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {
                        }

                        @Override
                        public void onBottomButtonClick() {
                            // Only a failure is reported, with the exception message; a successful
                            // send shows nothing more.
                            mAuth.sendPasswordResetEmail(etEmail.getText().toString())
                                    .addOnFailureListener(OnboardingActivity.this, e ->
                                            ErrorDialog.ShowEditDialog(getString(R.string.error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.unknown_error_something), e.getMessage()),
                                                    null, getString(R.string.ok), null, OnboardingActivity.this));
                        }
                    }, OnboardingActivity.this);
        } else {
            etEmail.requestFocus();
            ErrorDialog.ShowEditDialog(getString(R.string.forgot_password_title), getString(R.string.forgot_password_message_missing_email),
                    null, getString(R.string.ok),null, OnboardingActivity.this);
        }
    }

    /**
     * Sign-in into new or existing account by given credentials.
     */
    @OnClick(R.id.btn_create_login)
    public void loginCreate() {
        // In login mode the age switch is GONE, so this check always passes there.
        if (!checkAge()) {
            return;
        }

        // Login path: both fields must be filled. Otherwise focus moves to the empty email, or to
        // the password if only that is empty.
        if (!isAccountExists) {
            if (!TextUtils.isEmpty(etEmail.getText().toString()) && !TextUtils.isEmpty(etPassword.getText().toString())) {
                showProgress();

                // In login mode the email's sign-in methods are fetched first. An email with no
                // methods shows an error. Password login starts only when the password provider is
                // listed, and return stops it from starting more than once.
                FirebaseAuth.getInstance().fetchSignInMethodsForEmail(etEmail.getText().toString())
                        .addOnSuccessListener(result -> {
                            // A null result or method list skips the checks and falls through to
                            // the generic error below.
                            if (result != null && result.getSignInMethods() != null) {
                                // email not used so far
                                if (result.getSignInMethods().size() == 0) {
                                    hideProgress();
                                    ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.enter_valid_email),
                                            null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                                @Override
                                                public void onTopButtonClick() {

                                                }

                                                @Override
                                                public void onBottomButtonClick() {
                                                }
                                            }, OnboardingActivity.this);

                                    return;
                                }

                                // email used with password account
                                for (String userMethod : result.getSignInMethods()) {
                                    if (EmailAuthProvider.PROVIDER_ID.equals(userMethod)) {
                                        loginViaPassword();
                                        return;
                                    }
                                }
                            }
                            // Also reached when the email has sign-in methods but none is the
                            // password provider, for example an address used only with social
                            // login.
                            hideProgress();
                            ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.enter_valid_email),
                                    null, getString(R.string.ok), null, OnboardingActivity.this);
                        })
                        .addOnFailureListener(e -> {
                            hideProgress();
                            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, e);
                            ErrorDialog.ShowEditDialog(getString(R.string.login_error), getString(R.string.enter_valid_email),
                                    null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                        @Override
                                        public void onTopButtonClick() {
                                        }

                                        @Override
                                        public void onBottomButtonClick() {
                                        }
                                    }, OnboardingActivity.this);

                        });
            } else if (TextUtils.isEmpty(etEmail.getText().toString()))
                etEmail.requestFocus();
            else
                etPassword.requestFocus();
        } else {
            // Create path: resets the "all_contacts_added" preference before making the account;
            // createViaPassword checks the fields itself and hides the spinner if they are empty.
            Tools.getSharedPreferences(this).setCustomBoolean("all_contacts_added", false);

            showProgress();
            createViaPassword();
        }
    }

    /**
     * create a new password account
     */
    private void createViaPassword() {
        // Called with the spinner already shown. On success the spinner is left on, and
        // handleOnAuthChange hides it once the database read finishes.
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            mAuth.createUserWithEmailAndPassword(email, password)
                    .addOnSuccessListener(authResult -> {
                        MixpanelManager.OnboardingEvents.createNewAccount();
                        // Firebase has signed in the new user by now, so handleOnAuthChange finds
                        // a current user.
                        handleOnAuthChange(mAuth);
                    })
                    .addOnFailureListener(this, e -> {
                        MixpanelManager.OnboardingEvents.createAccountError();
                        RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_CREATED_ERROR_ACCOUNT, e);

                        hideProgress();
                        ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.sign_up_error), e.getMessage()),
                                null, getString(R.string.ok), null, OnboardingActivity.this);
                    });
        } else {
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), String.format(Locale.getDefault(), "%s", getString(R.string.email_password_empty)),
                    null, getString(R.string.ok), null, OnboardingActivity.this);
        }
    }

    /**
     * log into existing password account
     */
    private void loginViaPassword() {
        // Reached only from the sign-in-methods check, with the spinner shown. Success hands off
        // to handleOnAuthChange; failure hides the spinner, logs, and shows the message.
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            mAuth.signInWithEmailAndPassword(email, password).addOnSuccessListener(authResult ->
                    handleOnAuthChange(mAuth)
            ).addOnFailureListener(this, e -> {
                hideProgress();

                MixpanelManager.OnboardingEvents.userLoginError();
                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, e);

                ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.login_error), e.getMessage()),
                        null, getString(R.string.ok), null, OnboardingActivity.this);
            });
        } else
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), String.format(Locale.getDefault(), "%s", getString(R.string.email_password_empty)),
                    null, getString(R.string.ok), null, OnboardingActivity.this);
    }

    public void createLoginAccountFacebook() {
        if (!checkAge()) {
            return;
        }

        // Starts the Facebook SDK login; the outcome comes back through mCallbackManager in
        // onActivityResult.
        loginFacebookButton.callOnClick();
    }

    /**
     * Turns the Facebook token into a Firebase credential and signs in. handleSocialSignInBehavior
     * then decides whether the account fits the current mode.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        showProgress();
        // When the flag is false, the "all_contacts_added" preference is reset before signing in.
        if (!isAccountExists) {
            Tools.getSharedPreferences(this).setCustomBoolean("all_contacts_added", false);
        }

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnSuccessListener(authResult -> handleSocialSignInBehavior(authResult))
                .addOnFailureListener(this, e -> {
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, e);
                    ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.facebook_auth_error), e.getMessage()),
                            null, getString(R.string.ok), null, OnboardingActivity.this);
                });
    }

    public void createLoginAccountTwitter() {
        if (!checkAge()) {
            return;
        }

        // Starts the Twitter SDK login; the outcome reaches the callback set in setTwitter after
        // onActivityResult forwards it.
        loginTwitterButton.callOnClick();
    }

    private void handleTwitterSession(TwitterSession session) {
        showProgress();
        if (!isAccountExists) {
            Tools.getSharedPreferences(this).setCustomBoolean("all_contacts_added", false);
        }

        // Twitter sessions use OAuth 1.0a, so Firebase needs both the token and its secret.
        AuthCredential credential = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret);
        mAuth.signInWithCredential(credential)
                .addOnSuccessListener(authResult -> handleSocialSignInBehavior(authResult))
                .addOnFailureListener(this, e -> {
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, e);
                    ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.twitter_auth_error), e.getMessage()),
                            null, getString(R.string.ok), null, OnboardingActivity.this);
                });
    }

    public void createLoginAccountGoogle() {
        if (!checkAge()) {
            return;
        }

        if (mGoogleSignInClient != null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result comes back to onActivityResult under GOOGLE_SIGN_IN.
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
        } else
            ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.google_unavailable_error),
                    null, getString(R.string.ok), null, OnboardingActivity.this);
    }

    /**
     * Uses the age switch's visibility as the mode. A new user in login mode is signed out and
     * deleted. An existing user in create mode is signed out but kept. The other two cases
     * continue to handleOnAuthChange.
     */
    private void handleSocialSignInBehavior(AuthResult authResult) {
        if (authResult.getAdditionalUserInfo().isNewUser() && (swAge.getVisibility() != View.VISIBLE)) {
            // new user tries to log in without an account
            hideProgress();

            mAuth.signOut();
            if (authResult.getAdditionalUserInfo().getProviderId().equals(FACEBOOK_PROVIDER))
                LoginManager.getInstance().logOut();
            // signInWithCredential has just created this user, so deleting it keeps a failed login
            // from leaving an account behind.
            authResult.getUser().delete();
            ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.account_doesnt_exist),
                    null, getString(R.string.ok), null, OnboardingActivity.this);
        } else if (!authResult.getAdditionalUserInfo().isNewUser() && (swAge.getVisibility() == View.VISIBLE)) {
            // user already has an account but tries to create one
            hideProgress();
            mAuth.signOut();
            if (authResult.getAdditionalUserInfo().getProviderId().equals(FACEBOOK_PROVIDER))
                LoginManager.getInstance().logOut();
            ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.account_exists),
                    null, getString(R.string.ok), null, OnboardingActivity.this);
        } else
            handleOnAuthChange(mAuth);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook manager whatever the request code, since the Facebook
        // SDK uses its own code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            loginTwitterButton.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            // A successful task with an account keeps the photo URL and signs in to Firebase. A
            // failed task is only logged, with no dialog.
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();

                if (account != null) {
                    googleImageUri = account.getPhotoUrl();
                    firebaseAuthWithGoogle(account);
                } else {
                    ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), getString(R.string.google_auth_error),
                            null, getString(R.string.ok), null, OnboardingActivity.this);
                }
            } else {
                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, task.getException());
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        showProgress();
        if (!isAccountExists) {
            Tools.getSharedPreferences(this).setCustomBoolean("all_contacts_added", false);
        }

        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnSuccessListener(authResult -> handleSocialSignInBehavior(authResult))
                .addOnFailureListener(this, e -> {
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.USER_LOGIN_ERROR, e);
                    ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.google_auth_error), e.getMessage()),
                            null, getString(R.string.ok), null, OnboardingActivity.this);
                });
    }

    private boolean checkAge() {
        // Blocks only when the switch is visible and unchecked, which happens only in create mode.
        if (!swAge.isChecked() && swAge.getVisibility() != View.GONE) {
            ErrorDialog.ShowEditDialog(getString(R.string.error_warning), getString(R.string.sw_age_confirmation),
                    null, getString(R.string.ok), null, OnboardingActivity.this);
            return false;
        }

        return true;
    }

    /**
     * @param auth
     * used to try to log in firebase user
     */
    private void handleOnAuthChange(final FirebaseAuth auth) {
        // Set before the user check, so StepManager gets the Google photo, or null, on every call.
        StepManager.getInstance().setGoogleImageUri(googleImageUri);

        FirebaseUser firebaseUser = auth.getCurrentUser();
        // With no current user, nothing further happens here.
        if (firebaseUser != null) {
            FirebaseWrapper.handleMixpanelUserRegistration(this, auth);
            Tools.identifyUser();
            // Save if user wants to stay logged in after app restart
            Tools.getSharedPreferences(this).setCustomBoolean("RememberMe", swRememberMe.isChecked());

            // One read of users/<uid>; onDataChange runs once, whether or not the record exists.
            FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child("users")
                    .child(firebaseUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {
                            hideProgress();

                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user != null)
                                MixpanelManager.OnboardingEvents.userLogin(user.getProviderId());

                            try {
                                // A record whose shape does not match User throws
                                // DatabaseException; the error is shown and the flow stops with
                                // the user still signed in.
                                firebase_user = dataSnapshot.getValue(User.class);
                            } catch (DatabaseException e) {
                                ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.firebase_db_error), e.getMessage()),
                                        null, getString(R.string.ok), null, OnboardingActivity.this);

                                return;
                            }

                            if (firebase_user != null) {
                                // An empty stored phone id, or one equal to this device's id, goes
                                // straight to unpairing. A different id asks the user first.
                                if (TextUtils.isEmpty(firebase_user.active_phone_uuid) || Tools.getDeviceId(OnboardingActivity.this).equals(firebase_user.active_phone_uuid)) {
                                    // no phone assigned or already assigned to same phone, proceed
                                    onBoardingViewModel.unpairFromKATANADevicesOnLogin();
                                } else {
                                    // Phone assigned to different phone, ask for confirmation
                                    ErrorDialog.ShowEditDialog(getString(R.string.multiple_phones_title), getString(R.string.continue_new_phone),
                                            getString(R.string.no), getString(R.string.yes), new ErrorDialog.ErrorDialogInteraction() {
                                                @Override
                                                public void onTopButtonClick() {
                                                    // "No" signs out of Firebase and leaves the user on
                                                    // this screen.
                                                    FirebaseAuth.getInstance().signOut();
                                                }

                                                @Override
                                                public void onBottomButtonClick() {
                                                    // "Yes" records this phone's OS and device id on the
                                                    // user before unpairing, so later logins from this
                                                    // phone skip the question.
                                                    FirebaseWrapper.updatePhoneOS(OnboardingActivity.this);
                                                    FirebaseWrapper.updateDeviceId(firebase_user, OnboardingActivity.this);
                                                    onBoardingViewModel.unpairFromKATANADevicesOnLogin();
                                                }
                                            }, OnboardingActivity.this);
                                }
                            } else {    //if no firebase_user return null, the entry doesn't exist in db, go to initial step.
                                //sync the app's data first; the progress observer then gets the step from step manager
                                Tools.getSharedPreferences(OnboardingActivity.this).setCustomBoolean("signingUp", true);
                                onBoardingViewModel.synchronizeMyDevices();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            hideProgress();

                            ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.firebase_db_error), databaseError.getMessage()),
                                    null, getString(R.string.ok), null, OnboardingActivity.this);
                        }
                    });
        }
    }

    @OnClick(R.id.btn_back)
    public void back() {
        // The back button and the system back key both return to SplashActivity with true and
        // close this screen.
        goToSplash();
    }

    @Override
    public void onBackPressed() {
        goToSplash();
    }

    @Override
    public void finish() {
        try {
            // Clears the Google client's signed-in account whenever the activity closes; any
            // exception, including one from an unset client, is ignored.
            mGoogleSignInClient.signOut();
        } catch (Exception e) {
        }

        super.finish();
    }

    /**
     * Places the button so its center is at (centerX, centerY). A 120 x 120 icon centered at
     * (202.5, 700) gets X 142.5 and Y 640.
     */
    private ImageButton getIcon(String name, int icon, float centerX, float centerY) {

        // Setting the image specifications
        ImageButton imageButton = new ImageButton(getBaseContext());
        int[] imageDimensions = getIconDimensions(icon);
        Timber.d("%s image width: %d", name, imageDimensions[0]);
        Timber.d("%s image height: %d", name, imageDimensions[1]);

        // Setting the image itself
        imageButton.setImageResource(icon);
        imageButton.setY(centerY - imageDimensions[1] / 2f);
        imageButton.setX(centerX - imageDimensions[0] / 2f);
        // Removes the default button background so only the icon image shows.
        imageButton.setBackground(null);

        return imageButton;
    }

    /**
     * Returns {width, height} from the drawable's intrinsic size, which getIcon uses to center the
     * button.
     */
    private int[] getIconDimensions(int iconId) {
        Drawable bitmapDrawable = ResourcesCompat.getDrawable(getResources(), iconId, null);
        return new int[] {bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight()};
    }

    /**
     * Calculates the straight-line distance between two points.
     *
     * @param x1  x coordinate of first point
     * @param y1  y coordinate of first point
     * @param x2  x coordinate of second point
     * @param y2  y coordinate of second point
     *
     * @return distance between the two points
     */
    private float distanceBetweenToPoints(float x1, float y1, float x2, float y2) {
        // The abs calls do not change the result, since hypot squares both sides; (0, 0) to (3, 4)
        // gives 5.
        return (float) Math.hypot(Math.abs(y2-y1), Math.abs((x2-x1)));
    }

    private void goToSplash() {
        SplashActivity.StartActivity(OnboardingActivity.this, true);
        finish();
    }

    /**
     * Calculates y position at position x of the line through point 1 and point 2
     *
     * @param x1  x coordinate of first boundary point
     * @param y1  y coordinate of first boundary point
     * @param x2  x coordinate of second boundary point
     * @param y2  y coordinate of second boundary point
     * @param x   x boundary point for query
     *
     * @return    y position for x
     */
    private float getYPosition(float x1, float y1, float x2, float y2, float x) {
        // Equal x1 and x2 make the float slope infinite or NaN. For (0, 400) and (810, 1600), x =
        // 405 gives slope about 1.481 and y = 1000.
        float slope = (y2 - y1) / (x2 - x1);
        return x * slope - slope * x1 + y1;
    }
}
