/*
 * Binds TutorialPage7aVideoFragment's five views from the inflated layout into its fields and
 * clears them again in unbind. No listeners are attached here; the fragment sets its own prepared
 * and touch listeners after binding.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class TutorialPage7aVideoFragment_ViewBinding implements Unbinder
{
   /**
    * Set to null by unbind, which marks the bindings as released.
    */
   private TutorialPage7aVideoFragment target;

   public TutorialPage7aVideoFragment_ViewBinding(TutorialPage7aVideoFragment target, View source) {
      this.target = target;

      // Each lookup throws if the id is absent or the view is not of the stated type, naming the
      // field in the message.
      target.tutorialVideo = Utils.findRequiredViewAsType(source, R.id.welcome_video_view, "field 'tutorialVideo'", VideoView.class);
      target.rlVideoControlLayout = Utils.findRequiredViewAsType(source, R.id.rl_video_control, "field 'rlVideoControlLayout'", RelativeLayout.class);
      target.ivVideoControl = Utils.findRequiredViewAsType(source, R.id.iv_video_control, "field 'ivVideoControl'", ImageView.class);
      target.progressBar = Utils.findRequiredViewAsType(source, R.id.iv_progress_bar, "field 'progressBar'", ProgressBar.class);
      target.layPlaceholder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'layPlaceholder'", FrameLayout.class);
   }

   @Override
   public void unbind() {
      TutorialPage7aVideoFragment target = this.target;
      // A second unbind throws rather than silently doing nothing.
      if (target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      }
      this.target = null;

      target.tutorialVideo = null;
      target.rlVideoControlLayout = null;
      target.ivVideoControl = null;
      target.progressBar = null;
      target.layPlaceholder = null;
   }
}
