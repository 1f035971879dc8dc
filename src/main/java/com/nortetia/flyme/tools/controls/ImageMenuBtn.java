/*
 * A link item laid out from image_btn whose image view shows the item's image as background and
 * whose text view shows its title; launches carry that label as the "title" extra.
 */
package com.nortetia.flyme.tools.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.flyme.tools.R;

public class ImageMenuBtn extends ActivityLinkItem {

    private ImageView iconView;

    private TextView labelView;

    public ImageMenuBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateLayout(Context context, LayoutInflater inflater) {
        inflater.inflate(R.layout.image_btn, this);
        iconView = (ImageView) this.findViewById(R.id.imageView);
        labelView = (TextView) this.findViewById(R.id.textView);

        iconView.setBackground(getImage());
        labelView.setText(getTitle());
    }

    @Override
    protected void launchIntent(Intent intent) {
        // The label is read from the view, so any text set on it after inflation is what gets
        // sent.
        intent.putExtra("title", labelView.getText().toString());
        super.launchIntent(intent);
    }
}
