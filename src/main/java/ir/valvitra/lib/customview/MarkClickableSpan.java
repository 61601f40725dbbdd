/*
 * Clickable span over a marked word that, when tapped, opens a small popup with an editable
 * comment for that Mark. onClick gets the span's screen position from getClickPosition, measures
 * the popup, and picks an HPos and VPos so the popup fits inside parentView.
 * showPopupBasedOnPosition then shifts the point, reveals the matching arrow image and shows the
 * window. Each edit in the comment field is reported straight to the OnCommentChangeListener
 * together with the mark.
 */
package ir.valvitra.lib.customview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.models.entities.Mark;

/**
 * this span is for marking words in text view
 */
public class MarkClickableSpan extends ClickableSpan {
    private final Mark mark;
    private final Context mContext;
    private final OnCommentChangeListener commentChangeListener;
    /**
     * Its size limits the placement choice in onClick.
     */
    private final View parentView;

    public MarkClickableSpan(Mark mark, Context context, View parentView, OnCommentChangeListener commentChangeListener) {
        this.mark = mark;
        this.mContext = context;
        this.parentView = parentView;
        this.commentChangeListener = commentChangeListener;
    }

    @Override
    public void onClick(View widget) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (PersianCheck.langApp.equals("fa")) {
            View popupView = layoutInflater.inflate(R.layout.popup_comment, null);
            final EditText editTextCommentText = popupView.findViewById(R.id.editTextCommentText);
            editTextCommentText.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Nassim.ttf"));
            PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The window is focusable so the EditText can take keyboard input.
            popupWindow.setFocusable(true);
            editTextCommentText.setText(mark.getComment());
            Point point = getClickPosition(widget);

            // The popup is not laid out yet. Its measured size feeds both the placement choice and
            // the offsets in showPopupBasedOnPosition.
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            // Example: with click y 900, popup height 400, and a parent whose height and measured
            // height are both 1200, 900 + 400 = 1300 does not fit, but 900 + 200 = 1100 < 1200
            // gives MIDDLE. With y 700 the result is BOTTOM, and with y 1100 it is TOP.
            HPos h = (point.y + popupView.getMeasuredHeight() < parentView.getHeight() ?
                    HPos.BOTTOM :
                    (point.y + popupView.getMeasuredHeight() / 2 < parentView.getMeasuredHeight() ? HPos.MIDDLE : HPos.TOP));
            // Example: x 500 plus width 300 is 800, which is below a parent width of 1080, so the
            // result is RIGHT; x 900 gives 1200 and so LEFT.
            VPos v = (point.x + popupView.getMeasuredWidth() < parentView.getWidth() ?
                    VPos.RIGHT : VPos.LEFT);

            popupWindow.setAnimationStyle(R.style.Animation);
            showPopupBasedOnPosition(popupWindow, popupView, widget, point, h, v);

            // This fires after every change, so the listener receives the whole current text on
            // each keystroke; nothing is saved here.
            editTextCommentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (commentChangeListener != null)
                        commentChangeListener.onCommentChanged(mark, editTextCommentText.getText().toString());
                }
            });

            View rootView = parentView.getRootView();
        } else if (PersianCheck.langApp.equals("ar")) {
            // Same flow as the "fa" branch, using the popup_comment_ar layout.
            View popupView = layoutInflater.inflate(R.layout.popup_comment_ar, null);
            final EditText editTextCommentText = popupView.findViewById(R.id.editTextCommentText);
            editTextCommentText.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Nassim.ttf"));
            PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setFocusable(true);
            editTextCommentText.setText(mark.getComment());
            //get click position
            Point point = getClickPosition(widget);

            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            HPos h = (point.y + popupView.getMeasuredHeight() < parentView.getHeight() ?
                    HPos.BOTTOM :
                    (point.y + popupView.getMeasuredHeight() / 2 < parentView.getMeasuredHeight() ? HPos.MIDDLE : HPos.TOP));
            VPos v = (point.x + popupView.getMeasuredWidth() < parentView.getWidth() ?
                    VPos.RIGHT : VPos.LEFT);

            popupWindow.setAnimationStyle(R.style.Animation);
            showPopupBasedOnPosition(popupWindow, popupView, widget, point, h, v);

            editTextCommentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (commentChangeListener != null)
                        commentChangeListener.onCommentChanged(mark, editTextCommentText.getText().toString());
                }
            });

            View rootView = parentView.getRootView();
        }

    }

    /**
     * Turns the click point into the popup's top-left screen position. It lifts the point 30 px,
     * moves it 20 px sideways, subtracts the popup width when going left, and subtracts half or
     * all of the height for MIDDLE or TOP. Example: point (500, 900), popup 300 x 400, RIGHT and
     * MIDDLE gives (520, 670).
     */
    private void showPopupBasedOnPosition(PopupWindow popupWindow, View popupView,
                                         View widget, Point point, HPos h, VPos v) {
        Log.i("TAG6", h + " - " + v);
        point.y -= 30;
        ImageView imageView = null;
        // Each of the six cases picks one image to reveal; the layout must contain that id, or
        // setVisibility throws.
        if (v == VPos.RIGHT) {
            if (h == HPos.BOTTOM) {
                imageView = popupView.findViewById(R.id.imageViewTopLeft);
                point.x += 20;
            } else if (h == HPos.MIDDLE) {
                imageView = popupView.findViewById(R.id.imageViewLeft);
                point.x += 20;
                point.y -= popupView.getMeasuredHeight() / 2;
            } else {
                imageView = popupView.findViewById(R.id.imageViewBottomLeft);
                point.x += 20;
                point.y -= popupView.getMeasuredHeight();
            }
        } else {
            // Moving left by 20 px plus the popup width puts the popup's right edge 20 px left of
            // the click.
            point.x -= 20;
            if (h == HPos.BOTTOM) {
                imageView = popupView.findViewById(R.id.imageViewTopRight);
                point.x -= popupView.getMeasuredWidth();
            } else if (h == HPos.MIDDLE) {
                imageView = popupView.findViewById(R.id.imageViewRight);
                point.x -= popupView.getMeasuredWidth();
                point.y -= popupView.getMeasuredHeight() / 2;

            } else {
                imageView = popupView.findViewById(R.id.imageViewBottomRight);
                point.x -= popupView.getMeasuredWidth();
                point.y -= popupView.getMeasuredHeight();
            }
        }

        imageView.setVisibility(View.VISIBLE);

        // With TOP | START gravity, x and y act as the window's top-left corner.
        popupWindow.showAtLocation(widget, Gravity.TOP | Gravity.START, point.x, point.y);
    }

    public interface OnCommentChangeListener {
        public void onCommentChanged(Mark mark, String comment);
    }

    /**
     * Returns the screen point at the bottom of the span's line, centred under the span, or under
     * its start when the span wraps. The widget must be a TextView whose text is a SpannableString
     * holding this span, or the casts throw.
     */
    private Point getClickPosition(View widget) {
        TextView textView = (TextView) widget;
        SpannableString text = (SpannableString) textView.getText();
        Point result;
        Rect absoluteRectOfSpan = new Rect();

        Layout layout = textView.getLayout();
        double startOffsetOfClickedText = text.getSpanStart(this);
        double endOffsetOfClickedText = text.getSpanEnd(this);
        double startXCoordinatesOfClickedText = layout.getPrimaryHorizontal((int) startOffsetOfClickedText);
        double endXCoordinatesOfClickedText = layout.getPrimaryHorizontal((int) endOffsetOfClickedText);

        int startLine = layout.getLineForOffset((int) startOffsetOfClickedText);
        int endLine = layout.getLineForOffset((int) endOffsetOfClickedText);

        boolean multiline = startLine != endLine;

        // For a wrapped span the first line is used, so the point sits under where the span
        // starts.
        layout.getLineBounds(multiline ? startLine : endLine, absoluteRectOfSpan);

        int[] locations = new int[]{0, 0};
        textView.getLocationOnScreen(locations);

        // Update the rect's positions to absolute values
        double y = locations[1] - textView.getScrollY() + textView.getCompoundPaddingTop();
        absoluteRectOfSpan.top += y;
        absoluteRectOfSpan.bottom += y;

        double x = locations[0];
        absoluteRectOfSpan.left += x + startXCoordinatesOfClickedText + textView.getCompoundPaddingLeft() - textView.getScrollX();
        // Example: view at screen (0, 200), top padding 10, line top 40, bottom 80, left 0, span x
        // from 100 to 260, left padding 16, no scroll. This gives top 250, bottom 290, left 116
        // and right 276, so a one-line span yields (196, 290).
        absoluteRectOfSpan.right = (int) (absoluteRectOfSpan.left + endXCoordinatesOfClickedText - startXCoordinatesOfClickedText);

        if (multiline) {
            result = new Point(absoluteRectOfSpan.left, absoluteRectOfSpan.bottom);
        } else {
            result = new Point((absoluteRectOfSpan.right + absoluteRectOfSpan.left) / 2, absoluteRectOfSpan.bottom);
        }
        Log.i("TAG16", result.x + " " + result.y);

        return result;
    }

    private void logs() {
    }
}
