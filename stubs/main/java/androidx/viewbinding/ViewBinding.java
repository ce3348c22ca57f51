package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for the viewbinding library's interface (no registry here serves that library): the
 * generated bindings implement it.
 */
public interface ViewBinding {
    View getRoot();
}
