/*
 * Handles the broadcast sent after this app's package is replaced and ignores any other action. It
 * records the update in analytics and preferences, and starts a device sync whose result is only
 * logged. It then restarts the app services, rebuilds the phonebook contact when both contact
 * permissions are granted, and identifies the user.
 */
package com.galsario.aluma.utils;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.galsario.aluma.R;
import com.galsario.aluma.repositories.GeneralMyDevicesRepo;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import timber.log.Timber;

public class RestartServicesAfterUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is rejected before equals is called, so no NullPointerException can occur.
        if (action != null && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Timber.i("App packages were updated, starting app services.");

            //track mixpanel app update
            MixpanelManager.MiscEvents.appPackageUpdated();

            //remember that the app was updated
            Preferences preferences = Tools.getSharedPreferences(context);
            // The app_was_updated flag stays true until some other code clears it.
            preferences.setCustomBoolean("app_was_updated", true);

            Application app = ((Application) context.getApplicationContext());

            GeneralMyDevicesRepo generalMyDevicesRepo = new GeneralMyDevicesRepo(new MyDevicesRepo(app), new DataUpdateTimestampRepo(app), new MyDevicesCloudFirestoreRepo());
            // The sync is not awaited. The services and contact steps below run right away, and
            // the sync's success or failure is only logged on the main thread.
            generalMyDevicesRepo.synchronizeMyDevices()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<Object>() {
                        @Override
                        public void onSuccess(Object newSynchronizedData) {
                            Timber.i("Synchronization done!");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, "Synchronization failed!");
                        }
                    });

            //Start app services
            ToolsReceiver.startServices(context);
            // Both numbers go into one contact entry: first the response center, then the SMS
            // number.
            String[] phoneNumbers = {
                    context.getString(R.string.tel_response_center),
                    context.getString(R.string.tel_sms)};
            //Only update the phonebook contact when contact permissions are granted
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Old entries are deleted before the single contact is added. In the reverse
                // order, the new contact could be removed if its name matched one of the deleted
                // names.
                deleteOldContacts(context);

                Tools.addContact(context, context.getString(R.string.single_contact_name), phoneNumbers, null, R.drawable.katana_app_icon_512px);
            }

            //Identify the user
            Tools.identifyUser();
        }
    }

    /**
     * Removes each of the five contact names used for the app's entries. A name with no matching
     * contact is left to Tools.deleteKATANAContact.
     */
    private void deleteOldContacts(Context ctx) {
        Tools.deleteKATANAContact(ctx, ctx.getString(R.string.contact_name_response_center));
        Tools.deleteKATANAContact(ctx, ctx.getString(R.string.contact_name_sms));
        Tools.deleteKATANAContact(ctx, ctx.getString(R.string.sms_old_name));
        Tools.deleteKATANAContact(ctx, ctx.getString(R.string.response_center_old_name));
        Tools.deleteKATANAContact(ctx, ctx.getString(R.string.single_contact_old_name));
    }
}
