/*
 * Inflates the Bluetooth OTA activity layout, looks up its seven required child views and exposes
 * them as typed public fields. Both inflate overloads lead into bind, which fails fast if any view
 * is absent, so a returned binding holds non-null references in every field.
 */
package com.obvabex.keyota.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvabex.keyota.R;

/**
 * Holds references fixed at construction, and instances come only from inflate or bind.
 */
public final class ActivityBluetoothOtaBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView closeLed;
    public final TextView deviceStatus;
    public final TextView openLed;
    public final ProgressBar progressBar;
    public final RecyclerView rvBrandGrid;
    public final TextView statusTextView;
    public final TextView versionTextView;

    private ActivityBluetoothOtaBinding(LinearLayout rootView, TextView closeLed, TextView deviceStatus, TextView openLed, ProgressBar progressBar, RecyclerView rvBrandGrid, TextView statusTextView, TextView versionTextView) {
        this.rootView = rootView;
        this.closeLed = closeLed;
        this.deviceStatus = deviceStatus;
        this.openLed = openLed;
        this.progressBar = progressBar;
        this.rvBrandGrid = rvBrandGrid;
        this.statusTextView = statusTextView;
        this.versionTextView = versionTextView;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and does not attach, so the caller must add getRoot() to a view
     * hierarchy itself.
     */
    public static ActivityBluetoothOtaBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityBluetoothOtaBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, so the returned view is the layout
        // root rather than the parent, which is what bind needs. parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_bluetooth_ota, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in a fixed order and stops at the first missing one. id always
     * holds the ID last searched, so the exception names exactly that view. For example, if
     * open_led is absent, id still equals R.id.open_led when the nesting unwinds.
     */
    public static ActivityBluetoothOtaBinding bind(View rootView) {
        int id = R.id.close_led;
        TextView closeLed = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (closeLed != null) {
            id = R.id.device_status;
            TextView deviceStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (deviceStatus != null) {
                id = R.id.open_led;
                TextView openLed = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (openLed != null) {
                    id = R.id.progress_bar;
                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                    if (progressBar != null) {
                        id = R.id.rv_brand_grid;
                        RecyclerView rvBrandGrid = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                        if (rvBrandGrid != null) {
                            id = R.id.status_text_view;
                            TextView statusTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (statusTextView != null) {
                                id = R.id.version_text_view;
                                TextView versionTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (versionTextView != null) {
                                    // rootView must be a LinearLayout, or this cast throws
                                    // ClassCastException.
                                    return new ActivityBluetoothOtaBinding((LinearLayout) rootView, closeLed, deviceStatus, openLed, progressBar, rvBrandGrid, statusTextView, versionTextView);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
