/*
 * Shows a list of strings, one row each using item_brand_grid, and reports a tapped row's text and
 * position to the listener given at construction.
 */
package com.obvabex.keyota;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BrandGridAdapter extends RecyclerView.Adapter<BrandGridAdapter.ViewHolder> {
    /**
     * Kept by reference, so later changes to the caller's list show only after a notify call.
     */
    private List<String> mData;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(String brand, int position);
    }

    public BrandGridAdapter(List<String> data, OnItemClickListener listener) {
        mData = data;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_brand_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String brand = mData.get(position);
        holder.name.setText(brand);
        // Each bind replaces the row's click listener, so a recycled holder reports the text and
        // position of the row it was last bound to.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(brand, position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_brand_name);
        }
    }
}
