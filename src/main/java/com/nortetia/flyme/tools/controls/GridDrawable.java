/*
 * Draws a grid of lines in its color over the whole canvas, rows-1 horizontal and columns-1
 * vertical, spaced evenly; no background fill is drawn.
 */
package com.nortetia.flyme.tools.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

public class GridDrawable extends ColorDrawable {

    private int rows;
    private int columns;
    private int strokeWidth=1;
    public GridDrawable(int color, int rows, int columns) {
        super(color);
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public void draw(Canvas canvas) {
        // With fewer than two rows or two columns nothing at all is drawn, not even the lines in
        // the other direction.
        if (this.rows > 1 && this.columns > 1){
            Paint paint = new Paint();
            paint.setStrokeWidth(this.strokeWidth);
            paint.setColor(this.getColor());

            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // Example: height 100, 4 rows and stroke 1 give (100-3)/4 = 24, so the lines fall at y
            // = 25, 50 and 75.
            int rowHeight = (height - this.strokeWidth * (this.rows - 1)) / this.rows;
            int y = rowHeight + 1;

            for (int i=0; i < this.rows-1; i++){
                canvas.drawLine(0, y, width, y, paint);
                y += rowHeight + 1;
            }

            int columnWidth = (width - this.strokeWidth * (this.columns - 1)) / this.columns;
            int x = columnWidth + 1;
            for (int i=0; i<this.columns-1; i++){
                canvas.drawLine(x, 0, x, height, paint);
                x += columnWidth + 1;
            }

        }
    }
}
