/*
 * Holds only the Context given to its constructor, in the package-private field mContext.
 */
package com.android.incallui;

import android.content.Context;

/** Stands for the in-call UI's notifier in tests: it keeps the context the hooks read. */
public class StatusBarNotifier {
    Context mContext;

    public StatusBarNotifier(Context context) {
        mContext = context;
    }
}
