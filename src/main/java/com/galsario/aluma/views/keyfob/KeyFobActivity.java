/*
 * Hosts the key fob screens in one fragment container and switches among a saved-devices list, a
 * list of available key fobs and a single key fob screen. The launch extras pick the first
 * fragment, and the fragments then call back through the listener interfaces to navigate or to
 * change the shared top-right button. The activity owns that button's label and visibility, but
 * the fragments drive them. Its click either records a skipped pairing or sends a local
 * "save_pressed" broadcast. The isFromMain flag, set once in onCreate, changes how back and that
 * click behave.
 */
package com.galsario.aluma.views.keyfob;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.CustomAnimationUtils;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.my_devices.MyDevicesFragment;
import com.galsario.aluma.views.subscription.SubscriptionActivity;

public class KeyFobActivity extends BaseActivity
        implements AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener,MyDevicesFragment.NavigateDeviceScreens,AvailableKeyfobsFragment.NavigateBackListener,
        KeyFobFragment.ShowSaveButtonListener,MyDevicesFragment.ShowSkipDoneButton {

    @BindView(R.id.btn_back)
    ImageButton ibBack;
    @BindView(R.id.btn_menu)
    ImageButton ibMenuButton;
    @BindView(R.id.btn_right)
    Button ibDone;
    @BindView(R.id.screen_title)
    TextView tvScreenTitle;

    /**
     * Read from the "keyfob" extra. It is null when launched through StartActivity, which never
     * puts that extra.
     */
    private String keyFobID;
    private User me;
    /**
     * When true, back from a key fob screen finishes the activity, and back or the skip click on
     * the devices list do nothing.
     */
    private boolean isFromMain = false;
    private boolean isKeyFobConnected=false;

    /**
     * Puts no "IsFromMain" extra, so onCreate falls to the branch that shows MyDevicesFragment.
     */
    public static void StartActivity(Activity activity, User me) {
        Intent intent = new Intent(activity, KeyFobActivity.class);
        intent.putExtra("FireUser", me);
        activity.startActivity(intent);
    }

    /**
     * The request code SubscriptionActivity.FROM_MAIN_RESULT lets the caller recognise this
     * activity's result. keyFobId is only used when isKeyFobConnected is true.
     */
    public static void StartActivityFromMain(Activity activity, boolean isFromMain, boolean isKeyFobConnected, String keyFobId, User me) {
        Intent intent = new Intent(activity, KeyFobActivity.class);
        intent.putExtra("IsFromMain", isFromMain);
        intent.putExtra("is_keyfob_connected", isKeyFobConnected);
        intent.putExtra("keyfob", keyFobId);
        intent.putExtra("FireUser", me);
        activity.startActivityForResult(intent,SubscriptionActivity.FROM_MAIN_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyfob);
        ButterKnife.bind(this);

        ibMenuButton.setVisibility(View.GONE);
        tvScreenTitle.setText(getString(R.string.katana_name));
        tvScreenTitle.setVisibility(View.VISIBLE);
        ibBack.setVisibility(View.VISIBLE);
        // skipOrSaveListener is a field initializer, so it is already assigned before onCreate
        // runs.
        ibDone.setOnClickListener(skipOrSaveListener);

        // Assumes the extras bundle exists; both start helpers put "FireUser".
        me = (User) getIntent().getExtras().get("FireUser");
        keyFobID = (String) getIntent().getExtras().get("keyfob");
        isKeyFobConnected = getIntent().getBooleanExtra("is_keyfob_connected",false);

        // Example: launched with IsFromMain=true and is_keyfob_connected=false, the
        // available-key-fobs list opens. With is_keyfob_connected=true, the stored key fob opens
        // directly.
        if (getIntent().getBooleanExtra("IsFromMain", false)) {
            isFromMain = true;
            // activity starts fragment for pairing
            if(isKeyFobConnected){
                showFragment(KeyFobFragment.newInstance(keyFobID,me.active));
            }else{
                showFragment(AvailableKeyfobsFragment.newInstance());
            }
        } else {
            isFromMain = false;
            // activity starts fragment that displays saved keyfobs
            showFragment(MyDevicesFragment.newInstance(me,false));
        }
    }

    /**
     * Each fragment is tagged with its class name string, so at most one instance per class is
     * tracked by tag.
     */
    private void showFragment(Fragment fragment) {
        // Only MyDevicesFragment keeps the button visible, and it then sets Skip or Done through
        // the ShowSkipDoneButton callbacks. Every other screen starts with the button hidden until
        // onShowSave.
        if(!(fragment instanceof MyDevicesFragment)){
            ibDone.setVisibility(View.INVISIBLE);
        }

        // If a fragment of the same class is already found by tag, nothing is replaced, so
        // repeated navigation to the current screen is ignored.
        if (fragment != null && getSupportFragmentManager().findFragmentByTag(fragment.getClass().toString()) == null) {
            getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getClass().toString())
                    .replace(R.id.keyfob_fragment_container, fragment, fragment.getClass().toString()).commit();
        }
    }


    @OnClick(R.id.btn_back)
    public void onBackNavClick() {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // The action depends on the class of the fragment currently in the container, compared by
        // class name string.
        if (  getSupportFragmentManager().findFragmentById(R.id.keyfob_fragment_container).getClass().
                toString().equals(AvailableKeyfobsFragment.class.toString()) ||
                getSupportFragmentManager().findFragmentById(R.id.keyfob_fragment_container).getClass().
                        toString().equals(KeyFobFragment.class.toString())  ) {
            if (isFromMain) finish();
            else {
                // Flag 0 pops only the entries above the MyDevicesFragment entry and keeps that
                // entry itself.
                getSupportFragmentManager().popBackStack(MyDevicesFragment.class.toString(), 0);
                showFragment(MyDevicesFragment.newInstance(me,false));
            }

        } else if (getSupportFragmentManager().findFragmentById(R.id.keyfob_fragment_container).getClass().
                toString().equals(MyDevicesFragment.class.toString())) {

            // Back on the devices list opens the subscription screen without finishing this one.
            // When launched from main, back here is ignored.
            if(!isFromMain) {
                SubscriptionActivity.StartActivity(this);
            }
        }

    }


    @Override
    public void onNavigateToKeyFobFragment(String keyfobID, boolean isFollowing) {
        // The current user's active flag is passed so the key fob screen can depend on it.
        showFragment(KeyFobFragment.newInstance(keyfobID,me.active));
    }

    @Override
    public void onNavigateToKeyFob() {
        showFragment(AvailableKeyfobsFragment.newInstance());
    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    @Override
    public void onShowSave() {
        // This guard stops the fade from restarting when a fragment calls onShowSave repeatedly
        // while the button is already shown.
        if(ibDone.getVisibility() != View.VISIBLE){

            CustomAnimationUtils.fadeIn(ibDone, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    ibDone.setText(R.string.save_button);
                    ibDone.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onHideSave() {
        if(ibDone.getVisibility() == View.VISIBLE ){
            ibDone.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onShowSkipButton() {
        ibDone.setText(R.string.skip);
        ibDone.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowDoneButton() {
        ibDone.setText(R.string.done);
        ibDone.setVisibility(View.VISIBLE);
    }

    /**
     * On the devices list, the click means skip. On any other screen it is a save request for the
     * listening fragment.
     */
    View.OnClickListener skipOrSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getSupportFragmentManager().findFragmentById(R.id.keyfob_fragment_container) instanceof MyDevicesFragment) {
                if (!isFromMain) {
                    // This stores the skip flag before StepManager decides the next init step, so
                    // the step check can see it.
                    Tools.getSharedPreferences(KeyFobActivity.this).setCustomBoolean("IsPairingSkipped",true);
                    StepManager.getInstance().checkInitStep(KeyFobActivity.this);
                }
            }else{
                LocalBroadcastManager.getInstance(KeyFobActivity.this).sendBroadcast(new Intent("save_pressed"));
            }
        }
    };
}
