/*
 * Hosts the subscription screens in content_frame. It chooses the promo or the regular fragment
 * from two stored preferences, and the back button logs out.
 */
package com.galsario.aluma.views.subscription;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;

public class SubscriptionActivity extends BaseActivity {

   public static final int FROM_MAIN_RESULT = 2836;
   private User me;
   private boolean isFromMain = false;

   /**
    * The intent gets no extras, so onCreate leaves me null.
    */
   public static void StartActivity(Activity context) {
      Intent i = new Intent(context, SubscriptionActivity.class);
      context.startActivity(i);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_google_subscription);

      ButterKnife.bind(this);

      Bundle extras = getIntent().getExtras();
      // me is read only when the launching intent carries extras.
      if (extras != null) {
         me = extras.getParcelable("FireUser");
      }

      fragmentNavigation();
   }

    private void fragmentNavigation() {
       // The promo fragment is shown only when both "id_for_promo" and "lastDeviceName" are
       // non-empty. After a promo purchase, handlePurchase clears "id_for_promo", so the regular
       // SubscriptionFragment is shown.
       if (Tools.getSharedPreferences(this).getCustomString("id_for_promo").isEmpty() || Tools.getSharedPreferences(this).getCustomString("lastDeviceName").isEmpty()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, SubscriptionFragment.newInstance(me, isFromMain, false), SubscriptionFragment.class.toString())
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, PromoSubscriptionFragment.newInstance(me, isFromMain), PromoSubscriptionFragment.class.toString())
                    .commit();
        }
    }
   
   @Override
   public void onBackPressed() {
      // super.onBackPressed is never called, so pressing back runs Tools.logout instead of the
      // default back navigation.
      Tools.logout(this);
   }
}
