/*
 * Lists alarm sounds as rows, and each row can be chosen as the alarm tone or previewed. Choosing
 * a row stores its title in selectedOne, rebinds every row so that only rows with that title show
 * the highlight and checkmark, and passes the title to the UserSettingsListener. Previewing goes
 * through KatanaAudioManager: playingPosition records the row last started, and a single pending
 * Runnable on the handler stops playback ten seconds later. The list is replaced as a whole
 * through setAlarmSounds, and each state change ends in notifyDataSetChanged, so every visible row
 * is redrawn from these fields.
 */
package com.galsario.aluma.views.settings;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.models.AlarmSound;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.KatanaAudioManager;

import java.util.ArrayList;
import java.util.List;

public class AlarmSoundsAdapter extends RecyclerView.Adapter<AlarmSoundsAdapter.AlarmSoundsViewHolder> {

    private List<AlarmSound> alarmSounds;
    private String selectedOne;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * adapter.
     */
    private Handler handler;
    /**
     * Only one auto-stop task is kept, and every play tap removes it first, so an older preview's
     * timer cannot stop a newer one.
     */
    private Runnable runnable;
    /**
     * Position of the row whose preview was last started; rows at any other position are reset to
     * the play icon when bound.
     */
    private int playingPosition;
    private UserSettingsListener listener;

    public AlarmSoundsAdapter(UserSettingsListener listener) {
        this.alarmSounds = new ArrayList<>();
        this.handler = new Handler();
        this.listener = listener;
    }

    /**
     * Copies the items into the adapter's own list, so a later change to the argument does not
     * reach the rows until this is called again.
     */
    public void setAlarmSounds(List<AlarmSound> alarmSounds) {
        this.alarmSounds.clear();
        this.alarmSounds.addAll(alarmSounds);
        notifyDataSetChanged();
    }

    public void setSelectedOne(String selectedOne) {
        this.selectedOne = selectedOne;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AlarmSoundsAdapter.AlarmSoundsViewHolder
    onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.alarm_sound_item, viewGroup, false);
        return new AlarmSoundsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AlarmSoundsViewHolder
                                         holder, final int position) {
        final AlarmSound alarmSound = alarmSounds.get(position);

        holder.tvAlarmSoundTitle.setText(Tools.formatAlarmSoundTitle(alarmSound.title));
        // The match is on the raw title, while the text shown is the formatted one; a null
        // selectedOne matches no row.
        if (alarmSound.title.equals(selectedOne)) {
            holder.ivPlay.setSelected(true);
            holder.tvAlarmSoundTitle
                    .setTextColor(holder.tvAlarmSoundTitle.getContext().getResources()
                            .getColor(R.color.turquoise));
            holder.ivCheckbox.setImageResource(R.drawable.settings_checkmark_icon);
        } else {
            holder.ivPlay.setSelected(false);
            holder.tvAlarmSoundTitle
                    .setTextColor(holder.tvAlarmSoundTitle.getContext().getResources()
                            .getColor(R.color.gray_light));
            holder.ivCheckbox.setImageResource(R.drawable.settings_select_tone_icon);
        }
        // Tapping row B while A is selected sets selectedOne to B's title, and the rebind moves
        // the checkmark and colour from A to B before the listener is told.
        holder.clAlarmSoundItem.setOnClickListener(v -> {
                selectedOne = alarmSound.title;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onAlarmSoundClick(selectedOne);
                }
        });


        // Only non-playing rows are reset here; the playing row keeps the icon that the click
        // handler or timer last set.
        if (playingPosition != position) {
            holder.ivPlay.setImageResource(R.drawable.bg_play_icon);
        }

        // Tap trace: if row 2 is playing and row 3 is tapped, the sound is stopped, row 3 starts,
        // playingPosition becomes 3, and the full rebind turns row 2 back to the play icon.
        // Tapping row 3 again while it plays only stops it, because playingPosition already equals
        // 3.
        holder.ivPlay.setOnClickListener(v -> {
            handler.removeCallbacks(runnable);
            runnable = null;
            if (KatanaAudioManager.getInstance(holder.ivPlay.getContext()).isAudioAlarmPlaying()) {
                KatanaAudioManager.getInstance(holder.ivPlay.getContext()).stopAudioAlarm();
                holder.ivPlay.setImageResource(R.drawable.bg_play_icon);
                if (playingPosition != position) {
                    KatanaAudioManager.getInstance(holder.ivPlay
                            .getContext()).startAudioAlarm(alarmSound.path, true);
                    playingPosition = position;
                    holder.ivPlay.setImageResource(R.drawable.bg_pause_icon);
                    runnable = () -> {
                        KatanaAudioManager.getInstance(holder.ivPlay
                                .getContext()).stopAudioAlarm();
                        holder.ivPlay.setImageResource(R.drawable.bg_play_icon);
                    };
                    // After 10000 ms the runnable stops playback and restores this holder's play
                    // icon, unless a later tap has removed it first.
                    handler.postDelayed(runnable, 10000);
                    notifyDataSetChanged();
                }
            } else {
                KatanaAudioManager.getInstance(holder.ivPlay
                        .getContext()).startAudioAlarm(alarmSound.path, true);
                playingPosition = position;
                holder.ivPlay.setImageResource(R.drawable.bg_pause_icon);
                // Stop the preview automatically after 10 seconds.
                runnable = () -> {
                    KatanaAudioManager.getInstance(holder.ivPlay
                            .getContext()).stopAudioAlarm();
                    holder.ivPlay.setImageResource(R.drawable.bg_play_icon);
                };
                handler.postDelayed(runnable, 10000);
            }
        });
        // Both cases are set explicitly because holders are recycled; only the last row hides its
        // separator.
        if (position == alarmSounds.size() - 1) {
            holder.vSeparator.setVisibility(View.GONE);
        } else {
            holder.vSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return alarmSounds.size();
    }

    static class AlarmSoundsViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout clAlarmSoundItem;
        ImageView ivPlay, ivCheckbox;
        TextView tvAlarmSoundTitle;
        View vSeparator;

        /**
         * Looks up the child views once per holder, so binding does not repeat the lookups for
         * each row.
         */
        AlarmSoundsViewHolder(@NonNull View itemView) {
            super(itemView);
            clAlarmSoundItem = itemView.findViewById(R.id.cl_alarm_sound_item);
            ivPlay = itemView.findViewById(R.id.iv_play);
            tvAlarmSoundTitle = itemView.findViewById(R.id.tv_alarm_sound_title);
            ivCheckbox = itemView.findViewById(R.id.iv_checkbox);
            vSeparator = itemView.findViewById(R.id.separator);
        }
    }

    /**
     * Implemented by the screen that stores the chosen title.
     */
    public interface UserSettingsListener {
        void onAlarmSoundClick(String title);
    }
}
