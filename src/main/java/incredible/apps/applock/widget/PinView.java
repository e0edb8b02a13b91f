/*
 * A keypad key that holds a text view and an image view and shows exactly one of them at a time.
 * Each text or text-background setter sets isText true, each image setter sets it false, and both
 * then call invalidateState, so the kind of content set last decides which child is visible.
 * Background setters that go by isText target whichever child is shown, so set the content before
 * the background. The frame takes clicks while both children are made non-clickable.
 */
package incredible.apps.applock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;

public class PinView extends FrameLayout {

    private TextView textView;

    private ImageView imageView;

    /**
     * Starts true, so a new key shows its text view; init hides the image view to match.
     */
    private boolean isText = true;

    public PinView(Context context) {
        super(context);
        init(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("NewApi")
    public PinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Shared by every constructor; the layout must be inflated before findViewById, or both fields
     * would be null.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_pin, this, true);

        textView = findViewById(R.id.pin_textview);
        imageView = findViewById(R.id.pin_imageview);

        imageView.setVisibility(GONE);

        // Going through setTextColor also sets isText and runs invalidateState, so the text view
        // ends up visible.
        setTextColor(0xFFFFF857);

        setClickable(true);
        imageView.setClickable(false);
        textView.setClickable(false);

        // Loaded from the app's assets for each key created; Typeface.createFromAsset throws if
        // the asset is missing.
        textView.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf"));
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
        isText = true;
        invalidateState();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
        isText = true;
        invalidateState();
    }

    /**
     * The bitmap becomes the text view's background, not its content, so the key goes back to text
     * mode.
     */
    public void setButtonBitmap(Bitmap bitmap) {
        setBackgroundCompat(textView, new BitmapDrawable(getResources(), bitmap));
        isText = true;
        invalidateState();
    }

    public void setButtonDrawable(Drawable drawable) {
        setBackgroundCompat(textView, drawable);
        isText = true;
        invalidateState();
    }

    /**
     * The target depends on the current mode, so the result changes with whether text or an image
     * was set last.
     */
    public void setPinBackground(Drawable drawable) {
        setBackgroundCompat(isText ? textView : imageView, drawable);
    }

    /**
     * Redirects to the visible child instead of painting the frame itself.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (isText) {
            textView.setBackgroundResource(resid);
        } else {
            imageView.setBackgroundResource(resid);
        }
    }

    /**
     * Uses setBackground from API 16 onward and the older setBackgroundDrawable below that.
     */
    @SuppressLint("NewApi")
    public static void setBackgroundCompat(final View view, final Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public void setButtonBackgroundColor(int color) {
        textView.setBackgroundColor(color);
        isText = true;
        invalidateState();
    }

    public void setButtonBackgroundRes(int resid) {
        textView.setBackgroundResource(resid);
        isText = true;
        invalidateState();
    }

    public void setText(String text) {
        textView.setText(text);
        isText = true;
        invalidateState();
    }

    public void setIcon(@DrawableRes int resId) {
        setImageDrawable(VectorDrawableCompat.create(getResources(), resId, null));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Two separate instances are inflated from the same resource so each can carry its own color
     * filter.
     */
    public void setIcon(@DrawableRes int resId, int defaultColor, int selectedColor) {
        Drawable selectedDraw = VectorDrawableCompat.create(getResources(), resId, null);
        if (selectedDraw != null) {
            selectedDraw.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        }

        Drawable defaultDraw = VectorDrawableCompat.create(getResources(), resId, null);
        if (defaultDraw != null) {
            defaultDraw.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
        }

        StateListDrawable stateDrawable = new StateListDrawable();

        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDraw);
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, selectedDraw);
        // StateListDrawable uses the first entry that matches, so the empty set must come last as
        // the fallback; a pressed or focused key shows selectedColor.
        stateDrawable.addState(new int[]{}, defaultDraw);

        // setImageDrawable sets FIT_XY, so the scale type is replaced right after.
        setImageDrawable(stateDrawable);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setText(int resid) {
        textView.setText(resid);
        isText = true;
        invalidateState();
    }

    public void setImageDrawable(Drawable drawable) {

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);
        isText = false;
        // A null drawable leaves the image view's background in place.
        if (drawable != null) {
            setBackgroundCompat(imageView, null);
        }
        invalidateState();
    }

    public void setImageBitmap(Bitmap bitmap) {

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        imageView.setImageBitmap(bitmap);

        isText = false;
        // Clears the frame's own background, not the image view's.
        setBackgroundCompat(this, null);
        invalidateState();
    }

    public void setTextColor(int defaultColor, int selectedColor) {

        // The first matching entry wins: a pressed key gets selectedColor, and an unpressed,
        // non-activated key gets defaultColor.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_activated},

        };

        int[] colors = new int[]{
                selectedColor,
                defaultColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        textView.setTextColor(colorStateList);

        isText = true;
        invalidateState();
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface is ignored and the current one is kept.
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden child takes no layout space.
     */
    private void invalidateState() {
        textView.setVisibility(isText ? View.VISIBLE : View.GONE);
        imageView.setVisibility(isText ? View.GONE : View.VISIBLE);
    }
}
