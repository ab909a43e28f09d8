/*
 * Lists crisis centers and turns a tap on a center's contact row into an email, SMS, phone call or
 * browser intent. onCreateView binds the views, attaches the adapter with this fragment as its
 * callback target, and observes the view model's list to switch between the list layout and the
 * empty layout. On API 23 and up, a phone call needs the CALL_PHONE runtime permission. When that
 * permission is missing, the number is kept in a field and the call is placed from
 * onRequestPermissionsResult once the grant arrives.
 */
package com.galsario.aluma.views.crisis_centers;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.permissions.CallPermission;

import timber.log.Timber;

public class CrisisCentersFragment extends BaseFragment implements CrisisCentersAdapter.UserInteraction {

    @BindView(R.id.rv_response_center_list)
    RecyclerView rvCrisisCenterList;
    @BindView(R.id.crisis_center_screen)
    ConstraintLayout cc_crisis_screen;
    @BindView(R.id.crisis_center_empty_screen)
    ConstraintLayout cc_crisis_empty;

    private CrisisCentersAdapter adapter;
    private CrisisCentersViewModel centersViewModel;

    /**
     * Holds the number from the last onPhoneCall; onRequestPermissionsResult reads it back because
     * the permission result carries no number.
     */
    private String globalPhoneNumber;

    public static CrisisCentersFragment newInstance() {
        return new CrisisCentersFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crisis_centers, container, false);
        // Binding has to come before the RecyclerView is used below, since ButterKnife assigns
        // rvCrisisCenterList here; the unbinder is handed to the base class.
        setUnbinder(ButterKnife.bind(this, view));

        adapter = new CrisisCentersAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvCrisisCenterList.setLayoutManager(layoutManager);
        rvCrisisCenterList.setAdapter(adapter);

        centersViewModel = ViewModelProviders.of(this).get(CrisisCentersViewModel.class);
        // Observing with the view's lifecycle owner ties the subscription to this view, so a
        // recreated view doesn't stack a second observer on the same view model. An empty list
        // clears the adapter and swaps in the empty-state layout.
        centersViewModel.getCrisisCentersLiveData().observe(getViewLifecycleOwner(), crisisCenters -> {
            if (!crisisCenters.isEmpty()) {
                adapter.setData(crisisCenters);
                cc_crisis_screen.setVisibility(View.VISIBLE);
                cc_crisis_empty.setVisibility(View.GONE);
            } else {
                adapter.clearData();
                cc_crisis_screen.setVisibility(View.GONE);
                cc_crisis_empty.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        // The intent is wrapped in a chooser; an ACTION_SENDTO intent with a mailto URI only
        // matches email apps.
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    @Override
    public void onSMS(String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", text, null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            // A missing SMS app is only logged, and the user sees no message, unlike in onWebSite.
            Timber.d("ERROR:%s", error.toString());
        }
    }

    @Override
    public void onPhoneCall(String phoneNumber) {
        globalPhoneNumber = phoneNumber;
        // ACTION_CALL dials at once without asking the user, which is why CALL_PHONE has to be
        // granted first.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The request code lets onRequestPermissionsResult recognise this request and
                // ignore any other request sent to the fragment.
                CallPermission.handleCallPermissions(getActivity(), Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_FRAGMENT, R.string.call_permission_resource_centers, null);
            } else {
                startActivity(callIntent);
            }
        } else {
            // Before API 23 the permission is granted at install time
            startActivity(callIntent);
        }
    }

    @Override
    public void onWebSite(String url) {
        try {
            Timber.d(url);
            // Uri.parse takes the stored string as it is; when no app can handle it,
            // ActivityNotFoundException is raised and an error dialog is shown.
            Intent webSite = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webSite);
        } catch (ActivityNotFoundException error) {
            Timber.d("ERROR:%s", error.toString());
            ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.website_not_found), getString(R.string.ok), null, null, getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_FRAGMENT == requestCode) {
            // On a grant, the call goes through Tools.callCrisisCenter with the stored number,
            // because the intent built in onPhoneCall is out of scope here.
            boolean isPermissionGranted = CallPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
            if (isPermissionGranted) {
                Tools.callCrisisCenter(getActivity(), globalPhoneNumber);
            }
        }
    }
}
