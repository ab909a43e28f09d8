/*
 * Shows a list of ContactData rows with a single-choice marker. setData copies the given items
 * into the adapter's own list. Binding draws each name and shows the marker view only for the item
 * whose isSelected flag is set. A tap on a name moves the selection to that item, redraws every
 * row and passes the name to the listener.
 */
package com.galsario.aluma.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.models.ContactData;

import java.util.ArrayList;
import java.util.List;

public class ContactDataAdapter extends RecyclerView.Adapter<ContactDataAdapter.ViewHolder> {

    private List<ContactData> data = new ArrayList<>();

    private OnDataSelectedListener listener;

    /**
     * Copies the items rather than keeping the caller's list, so later changes to that list do not
     * reach the adapter until setData runs again; a null argument throws from addAll.
     */
    public void setData(List<ContactData> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public ContactDataAdapter(OnDataSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactDataAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_data, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactDataAdapter.ViewHolder holder, int position) {
        ContactData content = data.get(position);
        holder.tvData.setText(content.name);
        if (content.isSelected) {
            holder.vSelected.setVisibility(View.VISIBLE);
        } else {
            holder.vSelected.setVisibility(View.INVISIBLE);
        }

        // All flags are cleared before the toggle, so the toggle always ends true: tapping an
        // already selected row leaves it selected. The full redraw is needed because the
        // previously marked row may be anywhere in the list.
        holder.tvData.setOnClickListener( view -> {
            for (ContactData data : data) {
                data.isSelected = false;
            }
            content.isSelected = !content.isSelected;
            notifyDataSetChanged();
            if (listener != null)
                listener.onDataSelected(content.name);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View vSelected;
        TextView tvData;

        ViewHolder(View itemView) {
            super(itemView);
            vSelected = itemView.findViewById(R.id.selected);
            tvData = itemView.findViewById(R.id.data);
        }
    }

    public interface OnDataSelectedListener {
        void onDataSelected(String content);
    }
}
