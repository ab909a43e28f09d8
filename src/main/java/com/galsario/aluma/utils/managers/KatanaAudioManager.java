/*
 * Plays a looping alarm on the music stream and puts the user's volume back afterwards. A lazily
 * created singleton holds the MediaPlayer; starting saves the current music volume to shared
 * preferences, raises it, and registers a call-state listener so a ringing or off-hook call stops
 * the alarm. stopAudioAlarm undoes these steps and drops the singleton, so the next getInstance
 * builds a fresh manager.
 */
package com.galsario.aluma.utils.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.Tools;

import java.io.File;

public class KatanaAudioManager {
    private static KatanaAudioManager mInstance;
    private MediaPlayer mediaPlayer;
    private TelephonyManager telephonyManager;
    private Context context;
    private boolean speakerphoneForced;

    public static KatanaAudioManager getInstance(Context context) {
        if(null == mInstance){
            // Keeps the application context, so the singleton does not hold on to an Activity.
            mInstance = new KatanaAudioManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private KatanaAudioManager(Context context) {
        this.context = context;
    }

    public void startAudioAlarm() {
        // Ignoring a second start keeps the saved volume from being overwritten by the
        // already-raised maximum.
        if (isAudioAlarmPlaying())
            return;
        KatanaLogger.log(KatanaLogger.Type.INFO,"START AudioPlayback");
        saveCurrentAndRaiseMusicVolumeLevel(context);
        registerPhoneStateListener(context);

        // Plays the bundled raw alarm resource at full volume, looping until stopped.
        mediaPlayer = MediaPlayer.create(context, R.raw.katana_panic_alarm);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    public void stopAudioAlarm() {
        // Stopping, release, volume restore and listener removal run only while the player is
        // playing.
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                restoreMusicVolumeLevel(context);
                unregisterPhoneStateListener();
                KatanaLogger.log(KatanaLogger.Type.INFO,"STOP AudioPlayback");
            }
        }
        // Dropping the singleton means the next getInstance starts with no player, listener or
        // speakerphone state.
        mInstance = null;
    }

    public boolean isAudioAlarmPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying()) ? true : false;
    }

    /**
     * Plays a file from disk in a loop. With keepVolumeLevel true the current volume is still
     * saved, so the later restore sets the same value back and the speakerphone is left alone;
     * with false the volume is raised to maximum as for the bundled alarm.
     */
    public void startAudioAlarm(String filePath, boolean keepVolumeLevel) {
        if(keepVolumeLevel == false)
            saveCurrentAndRaiseMusicVolumeLevel(context);
        else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Tools.getSharedPreferences(context).setCustomInt("stream_volume_level", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        registerPhoneStateListener(context);
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(filePath)));

        // MediaPlayer.create returns null when the file cannot be prepared; the volume and
        // listener setup are then undone at once.
        if(mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } else {
            restoreMusicVolumeLevel(context);
            unregisterPhoneStateListener();
        }
    }

    /**
     * Saves the music volume under stream_volume_level before setting it to the stream maximum;
     * flag 0 shows no volume UI. With a wired headset plugged in, the speakerphone is turned on so
     * the alarm plays aloud, and speakerphoneForced records that for the restore.
     */
    private void saveCurrentAndRaiseMusicVolumeLevel(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Tools.getSharedPreferences(context).setCustomInt("stream_volume_level", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        speakerphoneForced = audioManager.isWiredHeadsetOn();
        if (speakerphoneForced)
            audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Restores the saved volume and turns the speakerphone off only if
     * saveCurrentAndRaiseMusicVolumeLevel turned it on.
     */
    private void restoreMusicVolumeLevel(Context context) {
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Tools.getSharedPreferences(context).getCustomInt("stream_volume_level"), 0);
        if (speakerphoneForced) {
            audioManager.setSpeakerphoneOn(false);
            speakerphoneForced = false;
        }
    }

    private boolean isCallActive(Context context){
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(manager.getMode() == AudioManager.MODE_IN_CALL){
            return true;
        }
        else{
            return false;
        }
    }

    /*   PhoneStateListener implementation  */
    private PhoneListener phoneStateListener;

    /**
     * Creates a new listener on each registration and keeps it for unregisterPhoneStateListener.
     */
    private void registerPhoneStateListener(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Needs telephonyManager and phoneStateListener set by registerPhoneStateListener; LISTEN_NONE
     * stops the callbacks.
     */
    private void unregisterPhoneStateListener() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
        telephonyManager = null;
    }

    private class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Ringing and off-hook both stop the alarm; idle leaves it as it is.
            switch (state) {
                // When phone rings
                case TelephonyManager.CALL_STATE_RINGING:
                    stopAudioAlarm();
                break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stopAudioAlarm();
                break;

                case TelephonyManager.CALL_STATE_IDLE:break;
            }
        }
    }
}
