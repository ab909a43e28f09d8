/*
 * Connects DynamicTutorialPageFragment's view fields to the views of its inflated layout and
 * clears them again. The constructor looks up each field by resource id. unbind sets every field
 * back to null and can run only once per binding.
 */
package com.galsario.aluma.views.dynamic_tutorial;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class DynamicTutorialPageFragment_ViewBinding implements Unbinder {
  private DynamicTutorialPageFragment target;

  /**
   * Each lookup fails with an exception naming the field if the layout lacks the id or the view
   * has a different type, so the layout and these fields must change together.
   */
  public DynamicTutorialPageFragment_ViewBinding(DynamicTutorialPageFragment target, View source) {
    this.target = target;

    target.welcomeTitle = Utils.findRequiredViewAsType(source, R.id.welcome_title, "field 'welcomeTitle'", TextView.class);
    target.tutorialVideo = Utils.findRequiredViewAsType(source, R.id.welcome_video_view, "field 'tutorialVideo'", VideoView.class);
    target.videoConstraintLayout = Utils.findRequiredViewAsType(source, R.id.video_frame_layout, "field 'videoConstraintLayout'", ConstraintLayout.class);
    target.tutorialImage = Utils.findRequiredViewAsType(source, R.id.tutorial_image, "field 'tutorialImage'", ImageView.class);
    target.ivVideoControl = Utils.findRequiredViewAsType(source, R.id.iv_video_control, "field 'ivVideoControl'", ImageView.class);
    target.welcomeDescription = Utils.findRequiredViewAsType(source, R.id.welcome_description, "field 'welcomeDescription'", TextView.class);
    target.rlVideoControlLayout = Utils.findRequiredViewAsType(source, R.id.rl_video_control, "field 'rlVideoControlLayout'", RelativeLayout.class);
    target.layPlaceholder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'layPlaceholder'", FrameLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.iv_progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    DynamicTutorialPageFragment target = this.target;
    // A second unbind throws, because the first call clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, tutorialVideo is null, which is what the null checks in the fragment's onResume,
    // onPause and broadcast receiver test for.
    target.welcomeTitle = null;
    target.tutorialVideo = null;
    target.videoConstraintLayout = null;
    target.tutorialImage = null;
    target.ivVideoControl = null;
    target.welcomeDescription = null;
    target.rlVideoControlLayout = null;
    target.layPlaceholder = null;
    target.progressBar = null;
  }
}
