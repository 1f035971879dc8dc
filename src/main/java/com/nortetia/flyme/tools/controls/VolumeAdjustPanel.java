/*
 * A vertical panel with one VolumeAdjustItem for each of five audio streams, kept in sync with
 * volume changes made elsewhere. buildItems inflates a row layout into each item, looked up by
 * name in the context's package, fills its icon and title from parallel arrays and records it by
 * stream type. While the panel is attached to a window, a receiver listens for volume and
 * ringer-mode broadcasts and updates the matching rows.
 */
package com.nortetia.flyme.tools.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.nortetia.flyme.common.utils.DensityUtils;

public class VolumeAdjustPanel extends LinearLayout {

    /**
     * The broadcast action and extra keys that VolumeReceiver matches and reads.
     */
    public static String ACTION_VOLUME_CHANGED="android.media.VOLUME_CHANGED_ACTION";
    public static String EXTRA_VOLUME_STREAM_TYPE="android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static String EXTRA_VOLUME_STREAM_VALUE="android.media.EXTRA_VOLUME_STREAM_VALUE";
    public static String ACTION_RINGER_MODE_CHANGED="android.media.RINGER_MODE_CHANGED";

    /**
     * Keyed by AudioManager stream constant, so the receiver can find the row that a broadcast
     * refers to.
     */
    private SparseArray<VolumeAdjustItem> itemsByStream=new SparseArray<VolumeAdjustItem>();
    private VolumeReceiver receiver=null;

    /**
     * ICON_NAMES, STREAM_TYPES and TITLES are parallel: index i of each describes the same row, so
     * all three must keep the same length and order.
     */
    private static String[] ICON_NAMES={
            "ic_music_popup_volume_on_horizontal", "ic_ring_popup_volume_on_horizontal", "ic_qs_alarm_on", "ic_call_popup_volume_on_horizontal", "ic_notification_popup_volume_on_horizontal"
    };

    private static int[] STREAM_TYPES={
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_NOTIFICATION
    };

    private static String[] TITLES={
            "媒体", "铃声", "闹钟", "通话", "通知"
    };

    /**
     * Layout and view ids come from the context's resources by name, while icons and the divider
     * come from windowContextResources, both under the context's package name; the two
     * constructors with an AttributeSet pass the context's own resources.
     */
    private void buildItems(Context context, Resources windowContextResources){
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = context.getResources().getIdentifier("volume_panel_item", "layout", context.getPackageName());
        int imageViewId = context.getResources().getIdentifier("stream_icon", "id", context.getPackageName());
        int seekBarId = context.getResources().getIdentifier("seekbar", "id", context.getPackageName());
        String packageName = context.getPackageName();

        // One divider drawable is shared by every row.
        Drawable lineImage = windowContextResources.getDrawable(windowContextResources.getIdentifier("ic_panel_line", "drawable", packageName), null);

        for (int i=0; i<STREAM_TYPES.length; i++){
            int drawableId = windowContextResources.getIdentifier(ICON_NAMES[i], "drawable", packageName);
            Drawable drawable = windowContextResources.getDrawable(drawableId, null);
            VolumeAdjustItem item = new VolumeAdjustItem(context);
            // Inflating with item as the root makes the row layout the item's child, so the ids
            // below are found inside it.
            inflater.inflate(layoutId, item);

            item.setImageView((ImageView) item.findViewById(imageViewId));
            item.setSeekBar((SeekBar) item.findViewById(seekBarId));

            // init needs the image view and seek bar set just above.
            item.init(context, drawable, STREAM_TYPES[i], lineImage);
            item.setTitle(TITLES[i]);
            // Each row is 57 dip tall with 12 dip margins on both sides.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(context, 57));
            params.rightMargin = DensityUtils.dipToPx(context, 12);
            params.leftMargin = DensityUtils.dipToPx(context, 12);

            this.addView(item, params);
            itemsByStream.put(STREAM_TYPES[i], item);
        }
    }

    public VolumeAdjustPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildItems(context, context.getResources());
    }

    public VolumeAdjustPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildItems(context, context.getResources());
    }

    public VolumeAdjustPanel(Context context, Resources windowContextResources) {
        super(context);
        buildItems(context, windowContextResources);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver is registered on attach and removed on detach, so only an attached panel
        // reacts to broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(VolumeAdjustPanel.ACTION_VOLUME_CHANGED);
        filter.addAction(VolumeAdjustPanel.ACTION_RINGER_MODE_CHANGED);
        this.receiver = new VolumeReceiver();
        this.getContext().registerReceiver(this.receiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check and the reset keep a second detach from unregistering twice.
        if (this.receiver != null){
            this.getContext().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(VolumeAdjustPanel.ACTION_VOLUME_CHANGED)){
                // A missing extra reads as 0; a broadcast for a stream that has no row is skipped
                // by the indexOfKey check.
                int streamType = intent.getIntExtra(VolumeAdjustPanel.EXTRA_VOLUME_STREAM_TYPE, 0);
                if (VolumeAdjustPanel.this.itemsByStream.indexOfKey(streamType) >= 0){
                    int currentVolume = intent.getIntExtra(VolumeAdjustPanel.EXTRA_VOLUME_STREAM_VALUE, 0);
                    VolumeAdjustPanel.this.itemsByStream.get(streamType).setCurrentVolume(currentVolume);
                }
            } else if (intent.getAction().equals(VolumeAdjustPanel.ACTION_RINGER_MODE_CHANGED)){
                // A ringer-mode change carries no per-stream values, so every row re-reads its
                // volume from the AudioManager.
                for (int i=0; i<VolumeAdjustPanel.this.itemsByStream.size(); i++){
                    int key = VolumeAdjustPanel.this.itemsByStream.keyAt(i);
                    VolumeAdjustPanel.this.itemsByStream.get(key).updateVolume();
                }
            }
        }
    }
}
