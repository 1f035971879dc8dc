/*
 * One row of a volume panel that binds a seek bar to one audio stream. The owner must call
 * setImageView and setSeekBar with views from the inflated row before init. init adds a bottom
 * divider line, restyles the row, reads the stream's maximum and current volume and shows the
 * current one as a 0 to 100 percentage. Dragging the bar sets the stream volume when the drag
 * ends, while updateVolume and setCurrentVolume push outside changes back into the bar.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.DensityUtils;

public class VolumeAdjustItem extends FrameLayout {

    private ImageView imageView;
    private SeekBar seekBar;
    /**
     * Last known volume in stream steps, not in percent.
     */
    private int currentVolume;
    private AudioManager audioManager;
    /**
     * Holds an AudioManager stream constant, set by init.
     */
    private int streamType=0;
    private TextView titleView;
    /**
     * The stream's maximum number of steps, read once in init; every percent conversion divides by
     * it.
     */
    private int maxVolume;

    public VolumeAdjustItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VolumeAdjustItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeAdjustItem(Context context) {
        super(context);
    }

    /**
     * Needs imageView and seekBar set, and the icon's parent must already have layout params; the
     * seek bar is stretched only when its params are LinearLayout ones.
     */
    protected void adjustLayout() {
        int padding = DensityUtils.dipToPx(this.getContext(), 14);
        this.imageView.setPadding(0, padding, 0, padding);

        ViewGroup container = (ViewGroup) this.imageView.getParent();
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(containerParams);

        if (this.seekBar.getLayoutParams() instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.seekBar.getLayoutParams();
            // Width 0 with weight 1 lets the bar take whatever horizontal space the other children
            // leave.
            params.width = 0;
            params.weight = 1;
            params.leftMargin = DensityUtils.dipToPx(this.getContext(), 2);
            params.rightMargin = DensityUtils.dipToPx(this.getContext(), 5);
            this.seekBar.setLayoutParams(params);
        }

    }

    public void updateVolume() {
        this.currentVolume = this.audioManager.getStreamVolume(this.streamType);
        // Converts steps to percent with truncation; e.g. 7 of 15 steps gives 7*100.0/15 = 46.67,
        // shown as 46.
        this.seekBar.setProgress((int) (this.currentVolume * 100.0 / this.maxVolume));
    }

    public void init(Context context, Drawable image, int streamType, Drawable lineImage) {
        View line = new View(context);
        line.setBackground(lineImage);
        // The line is 2 pixels high and full width, and the gravity set next still applies because
        // the view keeps this same params object.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
        line.setLayoutParams(params);
        params.gravity = Gravity.BOTTOM;
        this.addView(line);

        this.streamType = streamType;
        // Relies on setImageView and setSeekBar having been called already.
        this.adjustLayout();
        this.imageView.setImageDrawable(image);
        //init seekBar
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = this.audioManager.getStreamMaxVolume(streamType);
        this.currentVolume = this.audioManager.getStreamVolume(streamType);
        this.seekBar.setProgress((int) (this.currentVolume * 100.0 / this.maxVolume));

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts back from percent only when the finger lifts, so dragging does not
                // change the volume step by step. Example: 7 of 15 is shown as progress 46, which
                // gives 6.9, rounded back to 7.
                int value = (int) Math.round(seekBar.getProgress() / 100.0 * maxVolume);
                // Flags 0 ask for no system volume UI or sound for this change.
                audioManager.setStreamVolume(VolumeAdjustItem.this.streamType, value, 0);
            }
        });
    }

    /**
     * Takes a value in steps, such as one from a broadcast, and updates only the bar, not the
     * stream.
     */
    public void setCurrentVolume(int currentVolume){
        this.currentVolume = currentVolume;
        this.seekBar.setProgress((int) (this.currentVolume * 100.0 / this.maxVolume));
    }

    public void setImageView(ImageView imageView){
        this.imageView = imageView;
    }

    public void setSeekBar(SeekBar seekBar){
        this.seekBar = seekBar;
    }

    public void setTitle(String title){
        // The title view is created once and reused, so later calls only change its text.
        if (this.titleView == null){
            this.titleView = new TextView(this.getContext());
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.leftMargin = DensityUtils.dipToPx(this.getContext(), 2);
            titleParams.rightMargin = DensityUtils.dipToPx(this.getContext(), 0);
            this.titleView.setLayoutParams(titleParams);
            this.titleView.setTextColor(Color.WHITE);
            this.titleView.setTextSize(16);

            ViewGroup container = (ViewGroup)this.imageView.getParent();
            // Inserted at position 1 among the icon's siblings, after the container's first child.
            container.addView(titleView, 1);
        }
        this.titleView.setText(title);
    }
}
