/*
 * Turns a list of Items into a single-choice AlertDialog. show() resolves each item's string
 * resource into a title, and a tap dismisses the dialog and passes that item's action number to
 * the Listener. Without setItems, the empty default list gives a dialog with only the cancel
 * button.
 */
package com.nortetia.flyme.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A sheet of actions: a dialog listing item titles; choosing one closes it and hands the item's
 * action number to the listener. It also serves as the action sheet of the animation screen.
 */
public class RebootMenu {
    private final Context context;
    private ArrayList<Item> items = new ArrayList<>();
    private Listener listener;

    public RebootMenu(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<Item> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void show() {
        // The title array index equals the item index, and the click handler relies on this.
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = context.getString(items.get(i).titleRes);
        }
        new AlertDialog.Builder(context)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            // which indexes the current items list, so replacing the list between
                            // show() and the tap looks the action up in the new list.
                            listener.onActionSelected(RebootMenu.this, items.get(which).action);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Item {
        final int titleRes;
        final int action;

        public Item(int titleRes, int action) {
            this.titleRes = titleRes;
            this.action = action;
        }
    }

    public interface Listener {
        void onActionSelected(RebootMenu menu, int action);
    }
}
