// Stand-in for Twitter Kit's TwitterLoginButton (not served). No Twitter app or web sign-in can be reached
// here, so a click fails; an authorisation result (extras "token", "secret") ends in a session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (callback != null) callback.failure(new TwitterException("Twitter app not installed"));
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null || requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("token"))
            callback.success(new Result<>(new TwitterSession(new TwitterAuthToken(data.getStringExtra("token"), data.getStringExtra("secret")))));
        else
            callback.failure(new TwitterException("Authorization failed"));
    }
}
