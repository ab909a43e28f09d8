/*
 * Shows one tutorial screen: a title, an image loaded by ImageLoader, a description and, when the
 * screen has a video address, a tap-to-play video. The video is not loaded until the first tap.
 * When preparation finishes, the prepared listener hides the progress bar and placeholder and
 * starts playback from pausePosition; later taps toggle between pause and resume. pausePosition is
 * the shared playback state: taps and onPause write it, while startVideoPlay and onResume seek
 * back to it. A local "pause_video" broadcast, listened for only between onResume and onPause,
 * pauses the video and shows the control overlay. The entity must be set through newInstance or
 * the setter before onCreateView runs, because that method reads it.
 */
package com.galsario.aluma.views.dynamic_tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DynamicTutorialPageFragment extends BaseFragment {

    @BindView(R.id.welcome_video_view)
    VideoView tutorialVideo;
    @BindView(R.id.welcome_title)
    TextView welcomeTitle;
    @BindView(R.id.video_frame_layout)
    ConstraintLayout videoConstraintLayout;
    @BindView(R.id.tutorial_image)
    ImageView tutorialImage;
    @BindView(R.id.iv_video_control)
    ImageView ivVideoControl;
    @BindView(R.id.welcome_description)
    TextView welcomeDescription;
    @BindView(R.id.rl_video_control)
    RelativeLayout rlVideoControlLayout;
    @BindView(R.id.placeholder)
    FrameLayout layPlaceholder;
    @BindView(R.id.iv_progress_bar)
    ProgressBar progressBar;
    /**
     * Last saved playback position in milliseconds, as VideoView reports it; it starts at 0, so
     * the first play begins at the start of the video.
     */
    private int pausePosition ;
    /**
     * True until the first tap to play; that tap sets the video URI and clears the flag, so later
     * taps only resume.
     */
    private boolean shouldPrepareVideo = true;
    private TutorialScreenEntity tutorialScreenEntity;

    /**
     * Attaches the screen to show; onCreateView reads it, so it must be set before the fragment's
     * view is created.
     */
    public static DynamicTutorialPageFragment newInstance(TutorialScreenEntity tutorialScreen) {
        DynamicTutorialPageFragment fragment = new DynamicTutorialPageFragment();
        fragment.setTutorialScreenEntity(tutorialScreen);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.item_general_tutorial, container, false );
        setUnbinder( ButterKnife.bind(this, view) );

        MixpanelManager.OnboardingEvents.tutorialStarted();

        welcomeTitle.setText(tutorialScreenEntity.getTitle());
        ImageLoader.getInstance().displayImage( tutorialScreenEntity.getImage(), tutorialImage );
        // Turns each literal backslash-n pair in the stored text into a real line break, so
        // "Tap\\nHold" shows as two lines.
        String content = tutorialScreenEntity.getContent().replace("\\n", "\n");
        welcomeDescription.setText( content );

        // An empty video address hides the whole video frame and the control overlay; GONE means
        // the frame takes no space. Otherwise the listeners below are wired, but nothing is loaded
        // yet.
        if( tutorialScreenEntity.getVideo_url().length() > 0 ) {
            tutorialVideo.setOnPreparedListener( mediaPlayer -> {
                hideProgressBar();
                layPlaceholder.setVisibility(View.INVISIBLE);
                // Playback starts on its own only while the control overlay is hidden, which the
                // first tap ensures; if the overlay is shown again before preparation ends,
                // playback waits for a tap.
                if (rlVideoControlLayout.getVisibility() != View.VISIBLE) {
                    startVideoPlay();
                }
            });

            tutorialVideo.setOnTouchListener( (view1, motionEvent) -> {
                if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    // Tap while playing: the position is saved before pausing, so a later resume
                    // or onResume can seek back to it.
                    if (tutorialVideo.isPlaying()) {
                        pausePosition = getSeekPosition();
                        showVideoControlButton();
                        pauseVideoPlay();
                    } else {
                        // Tap while stopped: records that the user started a video; onDetach
                        // resets this flag.
                        Tools.getSharedPreferences(getContext()).setCustomBoolean("start_video_pressed", true);
                        hideVideoControlButton();
                        // First tap only: show the spinner, switch the icon to pause and set the
                        // URI, and playback then starts in the prepared listener. Later taps
                        // resume from pausePosition.
                        if (shouldPrepareVideo) {
                            showProgressBar();
                            shouldPrepareVideo = false;
                            ivVideoControl.setImageResource(R.drawable.ic_pause_video);
                            prepareVideo();
                        } else {
                            startVideoPlay();
                        }
                    }

                    // ACTION_UP is left unconsumed. Returning true for every other action,
                    // including ACTION_DOWN, keeps the rest of the gesture coming to this
                    // listener, so the ACTION_UP reaches it.
                    return false;
                }
                return true;
            });
        } else {
            hideVideoWhenEmpty();
            hideVideoControlButton();
        }
        return view;
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Pauses the video and shows the overlay when a local "pause_video" broadcast arrives; the
     * null check covers views that have already been unbound.
     */
    private BroadcastReceiver pauseVideoReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("pause_video") && tutorialVideo != null) {
                showVideoControlButton();
                pauseVideoPlay();
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "video paused");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if(tutorialVideo != null) {
            // Seeks back to the last saved position; with the adapter's resume-only-current
            // behaviour, this runs each time this page becomes the current page.
            tutorialVideo.seekTo(pausePosition);
        }
        // Registration here and removal in onPause must stay paired, so only a resumed page
        // listens.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pauseVideoReceiver, new IntentFilter("pause_video"));
    }

    @Override
    public void onPause() {
        super.onPause();
        if(tutorialVideo != null) {
            // Saves the position before pausing, so onResume and startVideoPlay can return to it.
            pausePosition = getSeekPosition();
            pauseVideoPlay();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver( pauseVideoReceiver );
    }

    @Override
    public void onDetach() {
        // Clears the flag that a tap to play sets.
        Tools.getSharedPreferences(getContext()).setCustomBoolean("start_video_pressed", false);
        super.onDetach();
    }

    private void prepareVideo() {
        // Setting the URI starts asynchronous preparation; the prepared listener set in
        // onCreateView runs when it is done.
        tutorialVideo.setVideoURI(Uri.parse(tutorialScreenEntity.getVideo_url()));
        tutorialVideo.requestFocus();
    }

    private void startVideoPlay() {
        // Always seeks first, so a resume returns to the saved position; on the first play that
        // position is 0.
        tutorialVideo.seekTo( pausePosition );
        tutorialVideo.start();
    }

    private void pauseVideoPlay() {
        tutorialVideo.pause();
    }

    private void hideVideoControlButton() {
        rlVideoControlLayout.setVisibility( View.INVISIBLE );
    }

    private void showVideoControlButton() {
        rlVideoControlLayout.setVisibility( View.VISIBLE );
    }

    private void hideVideoWhenEmpty() {
        videoConstraintLayout.setVisibility( View.GONE );
    }

    private void showVideoView() {
        videoConstraintLayout.setVisibility( View.VISIBLE );
    }

    private int getSeekPosition() {
        return tutorialVideo.getCurrentPosition();
    }

    public void setTutorialScreenEntity(TutorialScreenEntity tutorialScreenEntity) {
        this.tutorialScreenEntity = tutorialScreenEntity;
    }
}
