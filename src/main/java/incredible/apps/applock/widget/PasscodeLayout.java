/*
 * Lays out a keypad of PinView children in a 3-column, 4-row grid and turns taps on it into a
 * typed digit string that it passes to a listener. onRandom, run from onFinishInflate, fills
 * randoms with the digit each digit button stands for and wires the shared click handler;
 * initTheme and the click handler both read that map, so it must be filled first. The click
 * handler and onClearClicked edit mInputPassword and report the whole string through onPadInput.
 * The theme methods build per-button state-list backgrounds or images from a JSON theme object.
 */
package incredible.apps.applock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeLayout extends ViewGroup {

    /**
     * Digit buttons in key order: onRandom gives the id at index j the j-th number of its list,
     * and the theme, background and setEnabled loops walk this array, so every id here must be a
     * PinView child.
     */
    private static int[] padIds = new int[]{
            R.id.passcode_btn0,
            R.id.passcode_btn1,
            R.id.passcode_btn2,
            R.id.passcode_btn3,
            R.id.passcode_btn4,
            R.id.passcode_btn5,
            R.id.passcode_btn6,
            R.id.passcode_btn7,
            R.id.passcode_btn8,
            R.id.passcode_btn9
    };
    /**
     * View id to the digit that button shows and types; a tapped PinView whose id has no entry
     * here is ignored.
     */
    private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<>(10);
    /**
     * Digits typed so far; clear drops the last one and cancel empties it.
     */
    private String mInputPassword = "";
    private IOnPadButtonClickListener listener;
    /**
     * One handler is shared by the digit, clear and cancel buttons and tells them apart by view
     * id.
     */
    private View.OnClickListener mPadButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            // With no listener set, taps change nothing, not even the typed string.
            if (listener == null) {
                return;
            }

            if (v.getId() == R.id.passcode_btn_clear) {
                int length = mInputPassword.length();

                // Clear on empty input neither changes anything nor notifies the listener.
                if (length > 0) {
                    mInputPassword = mInputPassword.substring(0, length - 1);
                    listener.onPadInput(mInputPassword);
                }
                return;
            }
            if (v.getId() == R.id.passcode_btn_cancel) {
                mInputPassword = "";
                // Cancel empties the input but reports it through onCancel, not onPadInput.
                listener.onCancel();
                return;
            }
            if (v instanceof PinView) {
                if (randoms.get(v.getId()) == null) {
                    return;
                }
                // The limit is read on every tap; with a limit of 4 and "1234" typed, further
                // digit taps are dropped.
                if (mInputPassword.length() >= listener.getMaxInputLimit()) {
                    return;
                }
                // Appends the mapped digit, so with shuffled digits a tap on passcode_btn3 may
                // append "7".
                mInputPassword += String.valueOf(randoms.get(v.getId()));
                listener.onPadInput(mInputPassword);
            }
        }
    };

    public PasscodeLayout(Context context) {
        this(context, null);
    }

    public PasscodeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public PasscodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public PasscodeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();


        final boolean isRtl = ViewCompat.getLayoutDirection(this)
                == ViewCompat.LAYOUT_DIRECTION_RTL;

        int width = r - l - paddingLeft - paddingRight;
        // Math.round of an int gives the same int, and the int division drops the remainder; a
        // width of 1000 gives columns of 333 with one pixel left unused.
        float child_width = Math.round(width) / 3;
        int height = b - t - paddingTop - paddingBottom;
        float child_height = Math.round(height) / 4;

        int count = getChildCount();
        int rowIndex = 0;
        int colIndex = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int y0 = paddingTop + rowIndex * (int) child_height + layoutParams.topMargin;
            int y1 = y0 - layoutParams.topMargin - layoutParams.bottomMargin + (int) (child_height);
            // In right-to-left layouts the column is mirrored, so the first child of each row goes
            // to the right edge.
            int x0 = paddingLeft + (isRtl ? 2 - colIndex : colIndex) * (int) (child_width) + layoutParams.leftMargin;
            int x1 = x0 - layoutParams.leftMargin - layoutParams.rightMargin + (int) (child_width);

            int cwidth = x1 - x0;
            int cheight = y1 - y0;
            // A 330 by 250 cell with no margins gets cpadding 40, giving a centred 250 by 250
            // square.
            if (cwidth > cheight) {
                //横向比竖向多
                int cpadding = (cwidth - cheight) / 2;
                x0 += cpadding;
                x1 -= cpadding;
                cwidth = cheight;
            } else if (cwidth < cheight) {
                //竖向比横向多
                int cpadding = (cheight - cwidth) / 2;
                y0 += cpadding;
                y1 -= cpadding;
                cheight = cwidth;
            }

            // The child is remeasured with the exact square size only when its measured size
            // differs, so the later layout matches the measured size.
            if (cwidth != child.getMeasuredWidth() || cheight != child.getMeasuredHeight()) {
                child.measure(MeasureSpec.makeMeasureSpec(cwidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cheight, MeasureSpec.EXACTLY));
            }

            child.layout(x0, y0, x1, y1);

            // After three columns the row advances; the modulo 4 sends a thirteenth visible child
            // back to row 0, column 0, on top of the first.
            colIndex += 1;
            rowIndex += colIndex / 3;
            rowIndex = rowIndex % 4;
            colIndex = colIndex % 3;
        }

    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Params of other types are replaced through generateLayoutParams, which keeps the cast in
        // onLayout valid.
        return p instanceof MarginLayoutParams;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onRandom(false);
        setPadItemBackground(0xFF2C2C2C, 0xFF787878);
    }

    public void updateRandom() {
    }

    /**
     * Builds the numbers 0 to 9, shuffles them if asked, and hands them to padIds in order;
     * unshuffled, passcode_btn0 gets 0 and passcode_btn9 gets 9. Button text is then set from the
     * map at 28sp.
     */
    void onRandom(boolean random) {
        // Cleared first so the map only ever holds the current assignment.
        randoms.clear();
        List<Integer> nums = new ArrayList<>();
        for (int i = 0; i < padIds.length; i++) {
            nums.add(i);
        }
        if (random) {
            Collections.shuffle(nums);
        }
        int j = 0;
        for (int i : nums) {
            randoms.put(padIds[j++], i);
        }

        for (int i = 0; i < padIds.length; i++) {
            PinView padButton = findViewById(padIds[i]);
            padButton.setOnClickListener(mPadButtonClickListener);
            padButton.setText(String.valueOf(randoms.get(padIds[i])));
            padButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }
        PinView padButton;

        padButton = findViewById(R.id.passcode_btn_clear);
        if (padButton != null) {
            // The clear button's text size is set at 21sp while it shows an icon.
            padButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            padButton.setIcon(R.drawable.ic_backspace);
            padButton.setOnClickListener(mPadButtonClickListener);
        }
        padButton = findViewById(R.id.passcode_btn_cancel);
        if (padButton != null) {
            padButton.setIcon(R.drawable.ic_close);
            padButton.setOnClickListener(mPadButtonClickListener);
        }
    }

    /**
     * Text mode restyles the digit text and icons and then sets an image background, or colours
     * when images are off or fail to load. Image mode needs exactly 12 image entries and otherwise
     * leaves the buttons untouched. Button labels come from randoms, so onRandom must have run.
     */
    public void initTheme(JSONObject themeObj) {
        boolean textMode = themeObj.optBoolean("passcode_text_mode", true);
        if(textMode){
            Typeface typeface = LockThemeUtils.getInstance().getPasscodeTypeFace(themeObj);
            // optInt truncates a fractional size, so 30.5 becomes 30sp.
            float textSize = themeObj.optInt("passcode_text_size1", 28)*1.f;
            int normalTextColor = LockThemeUtils.getInstance().getColorInt(themeObj, "passcode_text_color_normal", 0xFFFFF857);
            int pressTextColor = LockThemeUtils.getInstance().getColorInt(themeObj, "passcode_text_color_press", 0xFFFFF857);
            for (int i = 0; i < padIds.length; i++) {
                PinView padButton = findViewById(padIds[i]);
                padButton.setOnClickListener(mPadButtonClickListener);
                padButton.setText(String.valueOf(randoms.get(padIds[i])));
                padButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                padButton.setTypeface(typeface);
                padButton.setTextColor(normalTextColor, pressTextColor);
            }
            PinView padButton;

            padButton = findViewById(R.id.passcode_btn_clear);
            if (padButton != null) {
                padButton.setOnClickListener(mPadButtonClickListener);
                padButton.setIcon(R.drawable.ic_backspace, normalTextColor, pressTextColor);
            }
            padButton = findViewById(R.id.passcode_btn_cancel);
            if (padButton != null) {
                // The cancel button keeps the click listener set in onRandom; only its icon
                // colours change here.
                padButton.setIcon(R.drawable.ic_close, normalTextColor, pressTextColor);
            }

            boolean colorBg = themeObj.optBoolean("passcode_color_bg", true);
            if(!colorBg){
                Bitmap normalBitmap = null;

                // The null fallback makes a missing key give null, which skips the bitmap lookup.
                String normalImageName = themeObj.optString("passcode_bg_image_normal", null);
                if(normalImageName!=null){
                    normalBitmap = LockThemeUtils.getInstance().getBitmapFor(normalImageName, null);
                }
                Bitmap pressBitmap = null;
                String pressImageName = themeObj.optString("passcode_bg_image_press", null);
                if(pressImageName!=null){
                    pressBitmap = LockThemeUtils.getInstance().getBitmapFor(pressImageName, null);
                }

                if(normalBitmap!=null) {
                    if (pressBitmap != null) {
                        setPadItemBackground(new BitmapDrawable(getResources(), normalBitmap), new BitmapDrawable(getResources(), pressBitmap));
                    } else {
                        // Without a press image the normal image serves both states, so tapping
                        // shows no change.
                        setPadItemBackground(new BitmapDrawable(getResources(), normalBitmap), new BitmapDrawable(getResources(), normalBitmap));
                    }
                    // Returning here skips the colour background below, which otherwise replaces
                    // the image one.
                    return;
                }
            }

            int normal = LockThemeUtils.getInstance().getColorInt(themeObj,"passcode_bg_color_normal", 0xFF2C2C2C);
            int press = LockThemeUtils.getInstance().getColorInt(themeObj,"passcode_bg_color_press", 0xFF787878);
            setPadItemBackground(normal, press);
        }else{
            // Entries 0 to 9 belong to digits and are picked by each button's mapped digit, so
            // images follow a shuffled layout; entry 10 is clear and entry 11 is cancel.
            JSONArray passcode_imageList = themeObj.optJSONArray("passcode_images");
            if(passcode_imageList==null||passcode_imageList.length()!=12){
                return;
            }
            try {
                for (int i = 0; i < padIds.length; i++) {
                    PinView padButton = findViewById(padIds[i]);
                    padButton.setOnClickListener(mPadButtonClickListener);
                    setPadImageButton(padButton, passcode_imageList.getJSONObject(randoms.get(padIds[i])));
                }
                PinView padButton;
                padButton = findViewById(R.id.passcode_btn_clear);
                if (padButton != null) {
                    padButton.setOnClickListener(mPadButtonClickListener);
                    setPadImageButton(padButton, passcode_imageList.getJSONObject(10));
                }
                padButton = findViewById(R.id.passcode_btn_cancel);
                if (padButton != null) {
                    padButton.setOnClickListener(mPadButtonClickListener);
                    setPadImageButton(padButton, passcode_imageList.getJSONObject(11));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * With no press image the normal bitmap is set alone, even if null; otherwise pressed and
     * focused both show the press image.
     */
    public void setPadImageButton(PinView padButton, JSONObject padImage){

        Bitmap normalBitmap = null;

        String normalImageName = padImage.optString("passcode_image_normal", null);
        if(normalImageName!=null){
            normalBitmap = LockThemeUtils.getInstance().getBitmapFor(normalImageName, null);
        }
        Bitmap pressBitmap = null;
        String pressImageName = padImage.optString("passcode_image_press", null);
        if(pressImageName!=null){
            pressBitmap = LockThemeUtils.getInstance().getBitmapFor(pressImageName, null);
        }

        if(pressBitmap==null) {
            padButton.setImageBitmap(normalBitmap);
        }else{

            BitmapDrawable pressDrawable = new BitmapDrawable(getResources(), pressBitmap);
            BitmapDrawable normalDrawable = new BitmapDrawable(getResources(), normalBitmap);

            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    pressDrawable);
            drawable.addState(new int[]{android.R.attr.state_focused},
                    pressDrawable);
            // The empty state set matches every state, so it goes last; a StateListDrawable uses
            // the first matching entry.
            drawable.addState(new int[]{}, normalDrawable);

            padButton.setImageDrawable(drawable);
        }
    }

    /**
     * A char counts as printable unless it is an ISO control char, U+FFFF, outside every Unicode
     * block, or in the Specials block.
     */
    public boolean isPrintable(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (!Character.isISOControl(c)) &&
                c != '\uffff' &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }

    public void setPadButtonListener(IOnPadButtonClickListener l) {
        this.listener = l;
    }

    /**
     * Does the same as a tap on the clear button, for callers outside the keypad.
     */
    public void onClearClicked() {
        if (listener == null) {
            return;
        }
        int length = mInputPassword.length();

        if (length > 0) {
            mInputPassword = mInputPassword.substring(0, length - 1);
            listener.onPadInput(mInputPassword);
        }
    }

    /**
     * Empties the input; with notifyListener true the listener is told through onPadInput with "".
     */
    public void reset(boolean notifyListener) {
        mInputPassword = "";
        if (notifyListener) {
            listener.onPadInput(mInputPassword);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the ten digit buttons are switched; clear and cancel keep their own enabled state.
        for (int i = 0; i < padIds.length; i++) {
            ((PinView) findViewById(padIds[i])).setEnabled(enabled);
        }
    }

    /**
     * Draws both states as filled ovals; above a density of 1.5 they are inset by five density
     * units, so at density 2 the inset is 10 pixels on each side.
     */
    public void setPadItemBackground(int normal, int press) {
        float density = getResources().getDisplayMetrics().density;
        int inset = 0;
        if(density>1.5f){
            inset = (int)(density * 5);
        }
        ShapeDrawable normalDrawable = new ShapeDrawable();
        normalDrawable.setShape(new OvalShape());
        normalDrawable.getPaint().setColor(normal);
        LayerDrawable normalDrawable2 = new LayerDrawable(new Drawable[]{normalDrawable});
        normalDrawable2.setLayerInset(0, inset, inset, inset, inset);
        ShapeDrawable pressDrawable = new ShapeDrawable();
        pressDrawable.setShape(new OvalShape());
        pressDrawable.getPaint().setColor(press);
        LayerDrawable pressDrawable2 = new LayerDrawable(new Drawable[]{pressDrawable});
        pressDrawable2.setLayerInset(0, inset, inset, inset, inset);

        setPadItemBackground(normalDrawable2, pressDrawable2);
    }

    public void setPadItemBackground(Drawable normal, Drawable press) {
        PinView padButton;
        // Each button gets its own StateListDrawable, while the normal and press drawables passed
        // in are shared by all of them.
        for (int i = 0; i < padIds.length; i++) {
            padButton = findViewById(padIds[i]);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    press);
            drawable.addState(new int[]{android.R.attr.state_focused},
                    press);
            drawable.addState(new int[]{}, normal);

            padButton.setPinBackground(drawable);
        }
        padButton = findViewById(R.id.passcode_btn_clear);
        if (padButton != null) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    press);
            drawable.addState(new int[]{android.R.attr.state_focused},
                    press);
            drawable.addState(new int[]{}, normal);

            padButton.setPinBackground(drawable);
        }
        padButton = findViewById(R.id.passcode_btn_cancel);
        if (padButton != null) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    press);
            drawable.addState(new int[]{android.R.attr.state_focused},
                    press);
            drawable.addState(new int[]{}, normal);

            padButton.setPinBackground(drawable);
        }
    }

    /**
     * Callback the keypad reports to: getMaxInputLimit caps typed length, onPadInput gets the
     * whole string after each change, and onCancel follows a cancel tap.
     */
    public interface IOnPadButtonClickListener {
        int getMaxInputLimit();

        boolean isButtonEnable();

        void onPadInput(String pwd);

        void onCancel();
    }
}
