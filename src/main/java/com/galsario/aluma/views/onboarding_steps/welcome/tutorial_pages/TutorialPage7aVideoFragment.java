/*
 * Plays a tutorial video streamed from a fixed URL in a VideoView. It loads the video only on the
 * first tap and toggles between pause and play on later taps. The playback position is kept in
 * pausePosition: each pause path stores the current position and shows the control overlay, and
 * each start or resume seeks back to it. Besides taps, playback pauses when the fragment pauses
 * and when a local "pause_video" broadcast arrives, which is heard only between onResume and
 * onPause. A shared preference flag records that play was pressed and is reset on detach.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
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
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.Tools;

public class TutorialPage7aVideoFragment extends BaseFragment
{
   private static final String VIDEO_URL = "https://player.vimeo.com/external/287243166.sd.mp4?s=98438e3353d95cf9daa26b5ddcf272dfaf37776b&profile_id=165";

   @BindView(R.id.welcome_video_view)
   VideoView tutorialVideo;
   @BindView(R.id.rl_video_control)
   RelativeLayout rlVideoControlLayout;
   @BindView(R.id.iv_video_control)
   ImageView ivVideoControl;
   @BindView(R.id.iv_progress_bar)
   ProgressBar progressBar;
   @BindView(R.id.placeholder)
   FrameLayout layPlaceholder;

   /**
    * Milliseconds from getCurrentPosition, and 0 until the first pause, so the first start begins
    * at the top; for example, pausing at 15000 means the next start seeks to 15000.
    */
   private int pausePosition;
   /**
    * True until the first play tap on this view. The URI is set once per view, and later taps
    * just start playback.
    */
   private boolean shouldPrepareVideo = true;

   private BroadcastReceiver pauseVideoReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         // The tutorialVideo check skips the work once the views have been unbound.
         if (intent.getAction().equals("pause_video") && tutorialVideo != null) {
            showVideoControlButton();
            pausePosition = getSeekPosition();
            pauseVideoPlay();

            KatanaLogger.log(KatanaLogger.Type.DEBUG, "video paused");
         }
      }
   };

   public static Fragment newInstance() {
      return new TutorialPage7aVideoFragment();
   }

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_tutorial_video, container, false);
      setUnbinder(ButterKnife.bind(this, view));
      // A new VideoView has no URI yet.
      shouldPrepareVideo = true;

      // Runs once the URI set by prepareVideo has loaded. It removes the spinner and placeholder,
      // and starts playback only if the control overlay is hidden, so a pause that arrived during
      // loading keeps the video stopped.
      tutorialVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
         @Override
         public void onPrepared(MediaPlayer mp) {
            hideProgressBar();
            layPlaceholder.setVisibility(View.INVISIBLE);
            if (rlVideoControlLayout.getVisibility() != View.VISIBLE) {
               startVideoPlay();
            }
         }
      });

      tutorialVideo.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Only the finger lift toggles playback.
            if (event.getAction() == MotionEvent.ACTION_UP) {
               if (tutorialVideo.isPlaying()) {
                  pausePosition = getSeekPosition();
                  showVideoControlButton();
                  pauseVideoPlay();
               } else {
                  // Set on every play tap, not only the first.
                  Tools.getSharedPreferences(getContext()).setCustomBoolean("start_video_pressed", true);
                  hideVideoControlButton();

                  if (shouldPrepareVideo) {
                     showProgressBar();
                     shouldPrepareVideo = false;
                     // The overlay icon is set only here, on the first tap.
                     ivVideoControl.setImageResource(R.drawable.ic_pause_video);
                     prepareVideo();
                  } else {
                     startVideoPlay();
                  }
               }
               // The finger lift returns false so the event continues to the view's own touch
               // handling, while other actions return true and are consumed here.
               return false;
            }
            return true;
         }
      });

      return view;
   }

   private void showProgressBar() {
      progressBar.setVisibility(View.VISIBLE);
   }

   private void hideProgressBar() {
      progressBar.setVisibility(View.INVISIBLE);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Restores the last stored position when the page comes back.
      tutorialVideo.seekTo(pausePosition);
      // Registered here and removed in onPause, so pause requests are taken only while the
      // fragment is resumed.
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(pauseVideoReceiver, new IntentFilter("pause_video"));
   }

   @Override
   public void onPause() {
      super.onPause();
      // Guards against views that have already been cleared.
      if (tutorialVideo != null) {
         showVideoControlButton();
         pausePosition = getSeekPosition();
         pauseVideoPlay();
      }
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pauseVideoReceiver);
   }

   @Override
   public void onDetach() {
      // Clears the flag so it reflects only presses made while this fragment was attached.
      Tools.getSharedPreferences(getContext()).setCustomBoolean("start_video_pressed", false);
      super.onDetach();
   }

   private void prepareVideo() {
      // Sets the source and starts loading; playback begins in the prepared listener, not here.
      tutorialVideo.setVideoURI(Uri.parse(VIDEO_URL));
      tutorialVideo.requestFocus();
   }

   private void startVideoPlay() {
      // Seeking first makes both a first start and a resume continue from pausePosition.
      tutorialVideo.seekTo(pausePosition);
      tutorialVideo.start();
   }

   private void pauseVideoPlay() {
      tutorialVideo.pause();
   }

   private void hideVideoControlButton() {
      rlVideoControlLayout.setVisibility(View.INVISIBLE);
   }

   private void showVideoControlButton() {
      rlVideoControlLayout.setVisibility(View.VISIBLE);
   }

   private int getSeekPosition() {
      return tutorialVideo.getCurrentPosition();
   }
}
