/*
 * Draws a one-pixel light grey line along the bottom edge of each laid-out child, on top of the
 * children. Each line spans the list between its left and right padding.
 */
package ir.valvitra.lib.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-pixel grey line under every row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Stops one short of getChildCount, so the last attached child gets no line. With zero or
        // one child nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            canvas.drawRect(left, top, right, top + 1, paint);
        }
    }
}
