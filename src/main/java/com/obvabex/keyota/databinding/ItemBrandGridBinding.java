/*
 * Inflates a grid item layout whose FrameLayout root must contain a brand-name TextView, and
 * exposes that view as a field. Both inflate overloads end in bind, which rejects a layout that
 * lacks the view.
 */
package com.obvabex.keyota.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvabex.keyota.R;

public final class ItemBrandGridBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView tvBrandName;

    private ItemBrandGridBinding(FrameLayout rootView, TextView tvBrandName) {
        this.rootView = rootView;
        this.tvBrandName = tvBrandName;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ItemBrandGridBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemBrandGridBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here, and attaching happens separately so bind
        // receives the item's own root. parent must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.item_brand_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemBrandGridBinding bind(View rootView) {
        int id = R.id.tv_brand_name;
        TextView tvBrandName = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvBrandName == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        // Throws ClassCastException if the root is not a FrameLayout.
        return new ItemBrandGridBinding((FrameLayout) rootView, tvBrandName);
    }
}
