/*
 * Connects MainActivity to the views in its layout. The constructor looks up each id under a root
 * view, stores the typed results in the activity's fields and installs click listeners that
 * forward taps to activity methods. It keeps its own reference to each view that has a listener,
 * because many of those views have no matching field on the activity. unbind() is the reverse
 * step: it nulls every field it filled and detaches every listener it installed. It may run only
 * once per binding.
 */
package com.galsario.aluma.views.main;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.views.CircularLoadingAnimWithImage;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields this binding fills and whose methods its listeners call. unbind()
   * sets it to null, and a second unbind() checks for that null to refuse to run again.
   */
  private MainActivity target;

  /**
   * This field and the 18 View fields after it hold the 19 views that get click listeners.
   * unbind() uses them to detach those listeners. Thirteen of these views are never stored on the
   * activity, so these references are the only handle on them here.
   */
  private View tvBackView;

  private View btnWalkWMeView;

  private View homeLayoutView;

  private View btnDebugScreenView;

  private View openDrawerButtonView;

  private View clSettingsLayoutView;

  private View ibCloseSidebarView;

  private View clMyProfileLayoutView;

  private View clSafetyCircleLayoutView;

  private View clMyDevicesView;

  private View clTutorialLayoutView;

  private View clHelpLayoutView;

  private View clCrisisCentersLayoutView;

  private View clAboutLayoutView;

  private View clSubscriptionLayoutView;

  private View bannerDismissView;

  private View clLogoutLayoutView;

  private View btnSendAlertView;

  private View btnCall911View;

  /**
   * Uses the window's decor view as the search root, so the activity's layout must already be in
   * the window. Otherwise each required lookup below fails.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The lookups run in a fixed order, and the first missing or wrongly typed view throws. If that
   * happens, the activity fields and listeners set before the failure stay in place. The quoted
   * strings appear only in the library's error messages, so they should name the real field and
   * method.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType searches under source by id and casts the result to the given class.
    // It throws if the id is absent or the view has another type, rather than leaving a null
    // field.
    target.tv_ScreenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'tv_ScreenTitle'", TextView.class);
    target.tv_ScreenTitleAddress = Utils.findRequiredViewAsType(source, R.id.screen_title_address, "field 'tv_ScreenTitleAddress'", TextView.class);
    target.iv_toolbarMapArrow = Utils.findRequiredViewAsType(source, R.id.iv_toolbar_map_arrow, "field 'iv_toolbarMapArrow'", ImageView.class);
    // A view with both a field and a listener takes three steps. Find it once, cast it into the
    // activity field, then keep the same View here for unbind(). For example, R.id.tv_back becomes
    // target.tvBack and tvBackView, and a tap on it calls tutorialBackButton().
    view = Utils.findRequiredView(source, R.id.tv_back, "field 'tvBack' and method 'tutorialBackButton'");
    target.tvBack = Utils.castView(view, R.id.tv_back, "field 'tvBack'", TextView.class);
    tvBackView = view;
    // DebouncingOnClickListener filters taps that arrive in quick succession before calling
    // doClick. A double tap therefore runs the activity method once, not twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.tutorialBackButton();
      }
    });
    // The drawer itself is typed as DrawerLayout. Its content panel on the next line is only
    // required to exist and is stored as a plain View, with no type check.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.layoutDrawer = Utils.findRequiredView(source, R.id.left_drawer, "field 'layoutDrawer'");
    target.layMenuItems = Utils.findRequiredViewAsType(source, R.id.menu_items_layout, "field 'layMenuItems'", LinearLayout.class);
    target.btnHome = Utils.findRequiredViewAsType(source, R.id.btn_home, "field 'btnHome'", Button.class);
    target.btnMyProfile = Utils.findRequiredViewAsType(source, R.id.btn_my_profile, "field 'btnMyProfile'", Button.class);
    target.btnSafeList = Utils.findRequiredViewAsType(source, R.id.btn_safe_list, "field 'btnSafeList'", Button.class);
    target.ivSSNWarnning = Utils.findRequiredViewAsType(source, R.id.iv_warning, "field 'ivSSNWarnning'", ImageView.class);
    target.ivHomeIcon = Utils.findRequiredViewAsType(source, R.id.iv_home_icon, "field 'ivHomeIcon'", ImageView.class);
    target.ivSafetyCircleIcon = Utils.findRequiredViewAsType(source, R.id.iv_safety_circle_icon, "field 'ivSafetyCircleIcon'", ImageView.class);
    target.ivSubscriptionIcon = Utils.findRequiredViewAsType(source, R.id.iv_subscription_icon, "field 'ivSubscriptionIcon'", ImageView.class);
    target.ivMyProfileIcon = Utils.findRequiredViewAsType(source, R.id.iv_my_profile_icon, "field 'ivMyProfileIcon'", ImageView.class);
    target.ivMyDeviceIcon = Utils.findRequiredViewAsType(source, R.id.iv_my_device_icon, "field 'ivMyDeviceIcon'", ImageView.class);
    target.ivSettingsIcon = Utils.findRequiredViewAsType(source, R.id.iv_settings_icon, "field 'ivSettingsIcon'", ImageView.class);
    target.ivTutorialIcon = Utils.findRequiredViewAsType(source, R.id.iv_tutorial_icon, "field 'ivTutorialIcon'", ImageView.class);
    target.ivHelpIcon = Utils.findRequiredViewAsType(source, R.id.iv_help_icon, "field 'ivHelpIcon'", ImageView.class);
    target.ivAboutIcon = Utils.findRequiredViewAsType(source, R.id.iv_about_icon, "field 'ivAboutIcon'", ImageView.class);
    target.ivLogoutIcon = Utils.findRequiredViewAsType(source, R.id.iv_logout_icon, "field 'ivLogoutIcon'", ImageView.class);
    target.ivCrisisCentersIcon = Utils.findRequiredViewAsType(source, R.id.iv_crisis_centers_icon, "field 'ivCrisisCentersIcon'", ImageView.class);
    target.btnMyDevices = Utils.findRequiredViewAsType(source, R.id.btn_my_devices, "field 'btnMyDevices'", Button.class);
    target.btnSettings = Utils.findRequiredViewAsType(source, R.id.btn_settings, "field 'btnSettings'", Button.class);
    target.btnTutorial = Utils.findRequiredViewAsType(source, R.id.btn_tutorial, "field 'btnTutorial'", Button.class);
    target.btnCallCenters = Utils.findRequiredViewAsType(source, R.id.btn_crisis_centers, "field 'btnCallCenters'", Button.class);
    target.btnAbout = Utils.findRequiredViewAsType(source, R.id.btn_about, "field 'btnAbout'", Button.class);
    target.btnSubscription = Utils.findRequiredViewAsType(source, R.id.btn_subscription, "field 'btnSubscription'", Button.class);
    // The walk button is cast to ImageButton, not Button. A layout change to another widget type
    // fails at the cast, with the message naming btnWalkWMe.
    view = Utils.findRequiredView(source, R.id.btn_walk_with_me, "field 'btnWalkWMe' and method 'walkWMeFromSidebar'");
    target.btnWalkWMe = Utils.castView(view, R.id.btn_walk_with_me, "field 'btnWalkWMe'", ImageButton.class);
    btnWalkWMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.walkWMeFromSidebar();
      }
    });
    // Only required to exist, so any View subclass is accepted here.
    target.vSubscriptionUnderline = Utils.findRequiredView(source, R.id.view_subscription_underline, "field 'vSubscriptionUnderline'");
    target.llDebugButton = Utils.findRequiredViewAsType(source, R.id.ll_debug_option, "field 'llDebugButton'", ConstraintLayout.class);
    // The whole home row, a ConstraintLayout, takes the tap, not just its icon or button. Every
    // row in the drawer uses this pattern, although the rows bound further down are not stored on
    // the activity.
    view = Utils.findRequiredView(source, R.id.cl_home_layout, "field 'homeLayout' and method 'goHome'");
    target.homeLayout = Utils.castView(view, R.id.cl_home_layout, "field 'homeLayout'", ConstraintLayout.class);
    homeLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goHome();
      }
    });
    // The debug button sits inside llDebugButton, bound just above. It is found and wired whether
    // or not that container is shown.
    view = Utils.findRequiredView(source, R.id.btn_debug_screen, "field 'btnDebugScreen' and method 'openDebugScreen'");
    target.btnDebugScreen = Utils.castView(view, R.id.btn_debug_screen, "field 'btnDebugScreen'", Button.class);
    btnDebugScreenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openDebugScreen();
      }
    });
    target.llBanner = Utils.findRequiredViewAsType(source, R.id.banner_layout, "field 'llBanner'", ConstraintLayout.class);
    target.tvBannerText = Utils.findRequiredViewAsType(source, R.id.banner_text, "field 'tvBannerText'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.main_activity_toolbar, "field 'toolbar'", RelativeLayout.class);
    // The toolbar menu button opens the drawer through openSidebar(). Its partner,
    // ib_close_sidebar, is bound further down with a listener only.
    view = Utils.findRequiredView(source, R.id.btn_menu, "field 'openDrawerButton' and method 'openSidebar'");
    target.openDrawerButton = Utils.castView(view, R.id.btn_menu, "field 'openDrawerButton'", ImageButton.class);
    openDrawerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openSidebar();
      }
    });
    target.btnHelp = Utils.findRequiredViewAsType(source, R.id.btn_help, "field 'btnHelp'", Button.class);
    target.tvTutorialError = Utils.findRequiredViewAsType(source, R.id.tv_tutorial_error, "field 'tvTutorialError'", TextView.class);
    // R.id.loadingView must be the custom CircularLoadingAnimWithImage view. Any other class at
    // that id throws during the cast, before the views after it are bound.
    target.beaconCooldownSpinner = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'beaconCooldownSpinner'", CircularLoadingAnimWithImage.class);
    target.tvMenu = Utils.findRequiredViewAsType(source, R.id.tv_menu, "field 'tvMenu'", TextView.class);
    target.clHiddenTutorial = Utils.findRequiredViewAsType(source, R.id.cl_hidden_tutorial, "field 'clHiddenTutorial'", ConstraintLayout.class);
    // This is the last of the six views that get both an activity field and a listener. From here
    // on, listener views are found only to attach a callback.
    view = Utils.findRequiredView(source, R.id.cl_settings_layout, "field 'clSettingsLayout' and method 'goSettings'");
    target.clSettingsLayout = Utils.castView(view, R.id.cl_settings_layout, "field 'clSettingsLayout'", ConstraintLayout.class);
    clSettingsLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goSettings();
      }
    });
    target.rvTutorialData = Utils.findRequiredViewAsType(source, R.id.rv_tutorial_data, "field 'rvTutorialData'", RecyclerView.class);
    // The close button has no activity field, so ibCloseSidebarView is the only reference that
    // lets unbind() detach its listener.
    view = Utils.findRequiredView(source, R.id.ib_close_sidebar, "method 'closeSidebar'");
    ibCloseSidebarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeSidebar();
      }
    });
    // The drawer rows from here to the logout row have the same shape. Each one is found by id,
    // kept in its own field, and calls one activity navigation method when tapped.
    view = Utils.findRequiredView(source, R.id.cl_my_profile_layout, "method 'goMyProfile'");
    clMyProfileLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goMyProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_safety_circle_layout, "method 'goSafeList'");
    clSafetyCircleLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goSafeList();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_my_devices, "method 'goMyDevices'");
    clMyDevicesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goMyDevices();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_tutorial_layout, "method 'goTutorial'");
    clTutorialLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goTutorial();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_help_layout, "method 'goHelp'");
    clHelpLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goHelp();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_crisis_centers_layout, "method 'goCallCenters'");
    clCrisisCentersLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goCallCenters();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_about_layout, "method 'goAbout'");
    clAboutLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goAbout();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_subscription_layout, "method 'goSubscription'");
    clSubscriptionLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goSubscription();
      }
    });
    // The banner's dismiss control calls dismissBanner(). The banner container and its text were
    // bound earlier as llBanner and tvBannerText.
    view = Utils.findRequiredView(source, R.id.banner_dismiss, "method 'dismissBanner'");
    bannerDismissView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dismissBanner();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_logout_layout, "method 'logout'");
    clLogoutLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.logout();
      }
    });
    // The alert and emergency-call buttons are listener-only too. Each tap goes through the same
    // debouncing, so a fast double tap calls sendAlertFromSidebar() or call911() once.
    view = Utils.findRequiredView(source, R.id.btn_send_alert, "method 'sendAlertFromSidebar'");
    btnSendAlertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendAlertFromSidebar();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_call_911, "method 'call911'");
    btnCall911View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.call911();
      }
    });
  }

  /**
   * Meant to run when the activity's views are no longer needed. It releases the views and
   * listeners set up in the constructor.
   */
  @Override
  public void unbind() {
    // Copies target into a local before clearing the field, so the field is null for the rest of
    // the call while the local reference is still used to clear the activity.
    MainActivity target = this.target;
    // A second call, or a call after a previous unbind(), finds target null and throws instead of
    // clearing anything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears exactly the activity fields assigned in the constructor. Any field added there must
    // also be cleared here.
    target.tv_ScreenTitle = null;
    target.tv_ScreenTitleAddress = null;
    target.iv_toolbarMapArrow = null;
    target.tvBack = null;
    target.drawerLayout = null;
    target.layoutDrawer = null;
    target.layMenuItems = null;
    target.btnHome = null;
    target.btnMyProfile = null;
    target.btnSafeList = null;
    target.ivSSNWarnning = null;
    target.ivHomeIcon = null;
    target.ivSafetyCircleIcon = null;
    target.ivSubscriptionIcon = null;
    target.ivMyProfileIcon = null;
    target.ivMyDeviceIcon = null;
    target.ivSettingsIcon = null;
    target.ivTutorialIcon = null;
    target.ivHelpIcon = null;
    target.ivAboutIcon = null;
    target.ivLogoutIcon = null;
    target.ivCrisisCentersIcon = null;
    target.btnMyDevices = null;
    target.btnSettings = null;
    target.btnTutorial = null;
    target.btnCallCenters = null;
    target.btnAbout = null;
    target.btnSubscription = null;
    target.btnWalkWMe = null;
    target.vSubscriptionUnderline = null;
    target.llDebugButton = null;
    target.homeLayout = null;
    target.btnDebugScreen = null;
    target.llBanner = null;
    target.tvBannerText = null;
    target.toolbar = null;
    target.openDrawerButton = null;
    target.btnHelp = null;
    target.tvTutorialError = null;
    target.beaconCooldownSpinner = null;
    target.tvMenu = null;
    target.clHiddenTutorial = null;
    target.clSettingsLayout = null;
    target.rvTutorialData = null;

    // Removes each listener before dropping the reference. Each listener is an inner class that
    // captured target, so clearing it stops the views from calling into a released activity.
    tvBackView.setOnClickListener(null);
    tvBackView = null;
    btnWalkWMeView.setOnClickListener(null);
    btnWalkWMeView = null;
    homeLayoutView.setOnClickListener(null);
    homeLayoutView = null;
    btnDebugScreenView.setOnClickListener(null);
    btnDebugScreenView = null;
    openDrawerButtonView.setOnClickListener(null);
    openDrawerButtonView = null;
    clSettingsLayoutView.setOnClickListener(null);
    clSettingsLayoutView = null;
    ibCloseSidebarView.setOnClickListener(null);
    ibCloseSidebarView = null;
    clMyProfileLayoutView.setOnClickListener(null);
    clMyProfileLayoutView = null;
    clSafetyCircleLayoutView.setOnClickListener(null);
    clSafetyCircleLayoutView = null;
    clMyDevicesView.setOnClickListener(null);
    clMyDevicesView = null;
    clTutorialLayoutView.setOnClickListener(null);
    clTutorialLayoutView = null;
    clHelpLayoutView.setOnClickListener(null);
    clHelpLayoutView = null;
    clCrisisCentersLayoutView.setOnClickListener(null);
    clCrisisCentersLayoutView = null;
    clAboutLayoutView.setOnClickListener(null);
    clAboutLayoutView = null;
    clSubscriptionLayoutView.setOnClickListener(null);
    clSubscriptionLayoutView = null;
    bannerDismissView.setOnClickListener(null);
    bannerDismissView = null;
    clLogoutLayoutView.setOnClickListener(null);
    clLogoutLayoutView = null;
    btnSendAlertView.setOnClickListener(null);
    btnSendAlertView = null;
    // The last listener view. After this line, every reference that the constructor created has
    // been released.
    btnCall911View.setOnClickListener(null);
    btnCall911View = null;
  }
}
