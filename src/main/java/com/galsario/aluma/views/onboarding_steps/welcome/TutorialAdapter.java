/*
 * Lists tutorial categories as selectable buttons and reports taps to a TutorialListInteraction.
 * Only one row is selected at a time, tracked by tappedPosition. A tap on a new row moves the
 * selection, redraws all rows and reports that row's category. A tap on the already selected row
 * only reports that it was tapped again.
 */
package com.galsario.aluma.views.onboarding_steps.welcome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {

    private List<TutorialCategoryEntity> data = new ArrayList<>();
    private TutorialListInteraction listener;
    /**
     * -1 means no row is selected, since no bound position is negative.
     */
    private int tappedPosition = -1;

    public TutorialAdapter(TutorialListInteraction listener) {
        this.listener = listener;
    }

    public void setTappedPosition(int tappedPosition) {
        this.tappedPosition = tappedPosition;
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the entries are copied into the
     * adapter's own list, so later changes to the caller's list do not reach it.
     */
    public void setData(List<TutorialCategoryEntity> data) {
        if (data != null) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Selection is cleared as well as set, because a recycled holder may still carry the
        // selected state from another row.
        if (tappedPosition == position) {
            holder.btnTutorialItem.setSelected(true);
        } else {
            holder.btnTutorialItem.setSelected(false);
        }

        TutorialCategoryEntity entity = data.get(position);

        holder.btnTutorialItem.setText(entity.getName());

        // With a null listener a tap does nothing, and the selection does not move. Example: with
        // row 2 selected, tapping row 4 sets tappedPosition to 4, and the full redraw deselects
        // row 2 and selects row 4. The listener then receives row 4's entity.
        holder.clTutorialParentLayout.setOnClickListener(v -> {
            if (listener != null) {
                if (tappedPosition != position) {
                    tappedPosition = position;
                    notifyDataSetChanged();
                    listener.onTutorialItemClicked(entity);
                }
                else {
                    listener.onSameTutorialItemClicked();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface TutorialListInteraction {
        public void onTutorialItemClicked(TutorialCategoryEntity item);
        public void onSameTutorialItemClicked();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        Button btnTutorialItem;
        ConstraintLayout clTutorialParentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            clTutorialParentLayout = itemView.findViewById(R.id.cl_tutorial_parent_layout);
            btnTutorialItem = itemView.findViewById(R.id.btn_tutorial_item);
        }
    }
}
