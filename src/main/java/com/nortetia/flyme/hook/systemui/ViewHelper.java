/*
 * Wraps a root view and a package name so that views can be found and moved by their resource-ID
 * names in that package. It also offers small helpers for building layouts and clearing spacing.
 */
package com.nortetia.flyme.hook.systemui;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ViewHelper {
    private ViewGroup root;
    private Resources resources;
    private String packageName;

    public ViewHelper(ViewGroup root, String packageName) {
        this.root = root;
        this.resources = root.getResources();
        this.packageName = packageName;
    }

    public View findViewByName(String name) {
        // An unknown name yields ID 0, which is then passed to findViewById.
        int identifier = resources.getIdentifier(name, "id", packageName);
        return root.findViewById(identifier);
    }

    public LinearLayout createLinearLayout(int layoutWidth, int layoutHeight) {
        LinearLayout layout = new LinearLayout(root.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
        layout.setLayoutParams(layoutParams);
        return layout;
    }

    /**
     * Clears padding and all four margins; with deep true, it repeats this for every descendant.
     * Margins are changed only when the params are MarginLayoutParams.
     */
    public void resetMargins(View view, boolean deep) {
        view.setPadding(0, 0, 0, 0);
        if (view.getLayoutParams() != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            // Setting the params again makes the view request a new layout with the changed
            // margins.
            view.setLayoutParams(layoutParams);
        }
        if (deep && (view instanceof ViewGroup)) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                resetMargins(child, true);
            }
        }
    }

    public void moveViewById(ViewGroup viewGroup, int id, int index) {
        // The view is searched from root, so it may sit anywhere in the tree, not only inside
        // viewGroup.
        View view = root.findViewById(id);
        moveView(viewGroup, view, index);
    }

    public void moveView(ViewGroup viewGroup, View view, int index) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The view must be detached from its current parent before addView accepts it. index
        // follows ViewGroup.addView, where -1 appends.
        parent.removeView(view);
        viewGroup.addView(view, index);
    }

    public void moveViewByName(ViewGroup viewGroup, String name, int index) {
        final int id = resources.getIdentifier(name, "id", packageName);
        moveViewById(viewGroup, id, index);
    }
}
