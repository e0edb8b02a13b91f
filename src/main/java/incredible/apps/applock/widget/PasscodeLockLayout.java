/*
 * Passcode screen that creates, confirms and verifies a numeric passcode whose length comes from
 * preferences. The inflated PasscodeLayout reports each keypress through the callback installed by
 * init(MODE, int). This class lights one dot per digit. Once the input reaches the passcode
 * length, it acts on the current MODE: CREATE keeps the input and slides to CONFIRM, CONFIRM saves
 * a match and otherwise restarts CREATE, and VERIFY compares with the stored passcode. The enable
 * flag, which the pad reads through isButtonEnable, blocks input while the slide or shake
 * animations run. Results reach the caller through IPasscodeListener, which must be set before any
 * input is handled.
 */
package incredible.apps.applock.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.PreferenceSettings;

import org.json.JSONObject;

public class PasscodeLockLayout extends LinearLayout {

  /**
   * First entry made in CREATE mode, later compared against the CONFIRM entry.
   */
  private String savedPassword = "";
  /**
   * Dot view ids in display order; eight dots bound the lengths that can be shown, and init hides
   * the ones past the chosen length.
   */
  private static int[] padDotIds = {R.id.passcode_dot1, R.id.passcode_dot2, R.id.passcode_dot3, R.id.passcode_dot4, R.id.passcode_dot5, R.id.passcode_dot6,
      R.id.passcode_dot7, R.id.passcode_dot8};

  /**
   * Starts as VERIFY so that the init(MODE_CREATE) call made during construction sees a change and
   * sets the CREATE title.
   */
  private MODE myMode = MODE.MODE_VERIFY;
  private IPasscodeListener mListener;
  private PasscodeLayout mPasscodeLayout;
  private TextView tvMessage;
  /**
   * Read by the pad through isButtonEnable; cleared while the slide and shake animations run.
   */
  private boolean enable = true;

  public PasscodeLockLayout(Context context) {
    super(context);
    init(false);
  }

  public PasscodeLockLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(false);
  }

  public PasscodeLockLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(false);
  }

  /**
   * Applies the user's theme and keyboard preferences when withTheme is true; the other
   * constructors skip them.
   */
  public PasscodeLockLayout(Context context, boolean withTheme) {
    super(context);
    init(withTheme);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
  }

  private void init(boolean withTheme) {
    // Inflated without attaching, then added as a single child.
    addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_passcodelock, this, false));
    mPasscodeLayout = findViewById(R.id.passcode_layout);
    tvMessage = findViewById(R.id.passcode_lock_title);
    // Every instance starts in CREATE with the preferred passcode length; reset switches it to
    // VERIFY.
    init(PasscodeLockLayout.MODE.MODE_CREATE);

    if (withTheme) {
      final boolean randomKeyboard = PreferenceSettings.isRandomKeyboard();
      if (randomKeyboard) {
        mPasscodeLayout.onRandom(randomKeyboard);
      }
      // A theme object styles the pad, title and dots, then returns early, so the default dot
      // colors below are skipped.
      JSONObject themeJson = LockThemeUtils.getInstance().getPasscodeJSON();
      if (themeJson != null) {
        mPasscodeLayout.initTheme(themeJson);
        initTheme(themeJson);
        return;
      } else if (randomKeyboard) {
        // With the random keyboard option but no theme, the pad gets two explicit item background
        // colors.
        mPasscodeLayout.setPadItemBackground(0xff2c2c2c, 0xff787878);
      }
    }
    setPinDotSelector(0xff787878, 0xfffff857);
  }

  /**
   * Unlike setEnabled, this also updates the flag the pad polls through isButtonEnable.
   */
  public void setEnable(boolean enable) {
    this.enable = enable;
    this.mPasscodeLayout.setEnabled(enable);
  }

  public void init(MODE mode) {
    init(mode, PreferenceSettings.getPasscodeLengthValue());
  }

  @Override
  public void setEnabled(boolean enabled){
    this.mPasscodeLayout.setEnabled(enabled);
  }

  public void init(MODE mode, final int passcodeLength) {
    setNewMode(mode);
    // Read once here, so VERIFY compares against the passcode stored when init last ran.
    final String storedPasscode = PreferenceSettings.getRecoveryPasscode();
    // Example: length 4 shows dots 1 to 4 and hides 5 to 8; lengths above 8 leave visibility
    // untouched.
    if (passcodeLength < padDotIds.length) {
      for (int i = 0; i < padDotIds.length; i++) {
        if (i >= passcodeLength) {
          findViewById(padDotIds[i]).setVisibility(View.GONE);
        } else {
          findViewById(padDotIds[i]).setVisibility(View.VISIBLE);
        }
      }
    }
    // Length 8 skips the loop above, so every dot is made visible here.
    if (passcodeLength == 8) {
      for (int i = 0; i < padDotIds.length; i++) {
        findViewById(padDotIds[i]).setVisibility(View.VISIBLE);
      }
    }
    mPasscodeLayout.setPadButtonListener(new PasscodeLayout.IOnPadButtonClickListener() {
      @Override
      public void onPadInput(String input) {
        // Without a listener, keypresses are ignored entirely, including the dot display.
        if (mListener == null) {
          return;
        }
        onDotInput(input.length());
        // Only an entry of exactly passcodeLength digits is judged; shorter ones just update the
        // dots.
        if (passcodeLength == input.length()) {
          if (myMode == MODE.MODE_CREATE) {
            savedPassword = input;
            setNewMode(MODE.MODE_CONFIRM);
            // Slides the dots out and back in; the pad is reset and input re-enabled only when the
            // second slide ends.
            animateToLeft();
          } else if (myMode == MODE.MODE_CONFIRM) {
            if (savedPassword.equals(input)) {
              // Saving also records passcodeLength together with the passcode.
              PreferenceSettings.saveRecoveryPasscode(input, passcodeLength);
              mListener.onPasscodeSuccess(myMode);
            } else {
              // Restarts creation; the wrong-confirm text set next stays until the slide-in ends
              // and restores the CREATE title.
              switchToCreateMode(passcodeLength);
              tvMessage.setText(R.string.passcode_title_confirm_wrong);
            }
          } else if (myMode == MODE.MODE_VERIFY) {
            // With no stored passcode, a full entry is silently ignored.
            if (storedPasscode == null) {
              return;
            }
            if (storedPasscode.equals(input)) {
              mListener.onPasscodeSuccess(myMode);
            } else {
              tvMessage.setText(R.string.passcode_title_verify_wrong);
              mListener.onPasscodeWrong(myMode);
              // Shaking disables input; input returns, with the dots and pad cleared, when the
              // shake ends or is cancelled.
              shake();
            }
          }
        }
      }

      @Override
      public void onCancel() {
        // Cancelling clears all dots before notifying the listener.
        onDotInput(0);
        if (mListener != null) {
          mListener.onPasscodeCancel();
        }
      }

      @Override
      public int getMaxInputLimit() {
        // Lets the pad cap its input at the passcode length.
        return passcodeLength;
      }

      @Override
      public boolean isButtonEnable() {
        return enable;
      }
    });
  }

  public void setNewMode(MODE mode) {
    if (myMode != mode) {
      myMode = mode;
      // Skips the text when the title view is missing from the inflated layout; tvMessage may
      // point to an outside view after setTextView.
      if (findViewById(R.id.passcode_lock_title) != null) {
        tvMessage.setText(myMode.textId);
      }
    }
  }

  private void animateFromRight() {
    // Clears the dots while the row is still off screen to the right.
    onDotInput(0);
    // Moves from one parent width to the right back into place, with no vertical movement.
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    animation.setDuration(400L);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The end of this slide finishes the mode change: the new mode's title, a cleared pad and
        // input re-enabled.
        tvMessage.setText(myMode.textId);
        mPasscodeLayout.reset(false);
        enable = true;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    // Clearing first drops any slide still running, so the new one starts from its own first
    // frame.
    findViewById(R.id.passcode_dot_parent).clearAnimation();
    findViewById(R.id.passcode_dot_parent).startAnimation(animation);
  }

  private void animateToLeft() {
    // Input stays off through both slides; animateFromRight turns it back on.
    enable = false;
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    animation.setDuration(400L);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Chains the slide-in, so the whole transition takes 800 ms.
        animateFromRight();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

    });
    findViewById(R.id.passcode_dot_parent).clearAnimation();
    findViewById(R.id.passcode_dot_parent).startAnimation(animation);
  }

  private void shake() {
    enable = false;
    ObjectAnimator shaker = ObjectAnimator.ofFloat(findViewById(R.id.passcode_dot_parent), "translationX",
        new float[] { 0.0f, 30.0f, -28.0f, 25.0f, -25.0f, 15.0f, -15.0f, 6.0f, -6.0f, 0.0f }).setDuration(800);
    shaker.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {

      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // End and cancel restore the same state, so input is not left disabled either way.
        tvMessage.setText(myMode.textId);
        mPasscodeLayout.reset(false);
        onDotInput(0);
        enable = true;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
        tvMessage.setText(myMode.textId);
        mPasscodeLayout.reset(false);
        onDotInput(0);
        enable = true;
      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });
    shaker.start();
  }

  // Selects the next dot for new input, or deselects the dots beyond the input length
  private void onDotInput(int size) {
    // Selects at most one dot per call, so it relies on the input growing one digit at a time.
    // Example: size 3 with dots 0 and 1 selected selects dot 2 and stops; size 0 deselects every
    // selected dot.
    for (int i = 0; i < padDotIds.length; i++) {
      View dotView = findViewById(padDotIds[i]);
      if (!dotView.isSelected() && i < size) {
        dotView.setSelected(true);
        break;
      } else if (dotView.isSelected() && i >= size) {
        dotView.setSelected(false);
        dotView.clearAnimation();
      }
    }
    // Haptic feedback fires for every non-empty input, not when clearing.
    if (size > 0) {
      onDot();
    }
  }

  private void onDot() {
    if (PreferenceSettings.isHapticFeedback()) {
      // The flags make the vibration ignore both the view's and the system's haptic setting, so
      // only the app preference decides.
      performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
  }

  public void setListener(IPasscodeListener listener) {
    mListener = listener;
  }

  public void setTextView(TextView text) {
    // Hides the built-in title and sends all later messages to the given view.
    tvMessage.setVisibility(View.INVISIBLE);
    tvMessage = text;
  }

  public void initTheme(JSONObject passcode) {
    Typeface hintTypeFace = LockThemeUtils.getInstance().getPasscodeHintTypeFace(passcode);
    if (hintTypeFace != null) {
      tvMessage.setTypeface(hintTypeFace);
    }
    // Uses the default selected-dot color as the fallback value.
    tvMessage.setTextColor(LockThemeUtils.getInstance().getColorInt(passcode, "hint_text_color", 0xfffff857));

    JSONObject passcodeDot = passcode.optJSONObject("passcode_dot");
    // Without a passcode_dot object no dot selector is applied, and the themed path in init
    // returns before the default one, so the dots keep the backgrounds the inflated layout gave
    // them.
    if (passcodeDot != null) {
      // Color mode, or a missing or unloadable image, falls through to the oval colors below.
      boolean colorMode = passcodeDot.optBoolean("passcode_dot_color_mode");
      if (!colorMode) {
        Bitmap normalDotBitmap = LockThemeUtils.getInstance().getBitmapFor(passcodeDot.optString("passcode_dot_image_normal", null));
        Bitmap selectedDotBitmap = LockThemeUtils.getInstance().getBitmapFor(passcodeDot.optString("passcode_dot_image_press", null));
        int size = PreferenceSettings.getPasscodeLengthValue();
        // Above six digits the images are scaled to 60 percent; getResizedBitmap recycles the
        // originals.
        if (size > 6) {
          float scale_size = 0.6f;
          normalDotBitmap = getResizedBitmap(normalDotBitmap, scale_size);
          selectedDotBitmap = getResizedBitmap(selectedDotBitmap, scale_size);
        }
        if (normalDotBitmap != null && selectedDotBitmap != null) {
          setPinDotSelector(normalDotBitmap, selectedDotBitmap);
          return;
        }
      }
      // Theme colors, with the built-in defaults as fallbacks.
      setPinDotSelector(LockThemeUtils.getInstance().getColorInt(passcodeDot, "passcode_dot_color_normal", 0xff787878),
          LockThemeUtils.getInstance().getColorInt(passcodeDot, "passcode_dot_color_press", 0xfffff857));
    }
  }

  private Bitmap getResizedBitmap(Bitmap bm, float scale) {
    if (bm == null) {
      return null;
    }
    // Example: a 100x80 bitmap at 0.6 becomes 60x48, with filtering on.
    Bitmap newImage = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
    // The source is recycled, so callers must not use the bitmap they passed in.
    bm.recycle();
    return newImage;
  }

  public void switchToCreateMode(final int length) {
    init(MODE.MODE_CREATE, length);
    mPasscodeLayout.reset(false);
    animateToLeft();
  }

  public void setMessage(String text) {
    tvMessage.setText(text);
  }

  public void setPinDotSelector(int backgroundNormalColor, int backgroundSelectedColor) {
    // Example: density 3.0 gives a 6 px inset, so unselected dots draw smaller than selected ones,
    // which fill the whole view.
    int padding = (int) (2.0f * getResources().getDisplayMetrics().density);

    final ShapeDrawable normal = new ShapeDrawable();
    normal.setShape(new OvalShape());
    normal.getPaint().setColor(backgroundNormalColor);
    LayerDrawable bckNormal = new LayerDrawable(new Drawable[] { normal });
    bckNormal.setLayerInset(0, padding, padding, padding, padding);

    final ShapeDrawable selected = new ShapeDrawable();
    selected.setShape(new OvalShape());
    selected.getPaint().setColor(backgroundSelectedColor);

    setPinDotSelector(bckNormal, selected);
  }

  public void setPinDotSelector(Bitmap normal, Bitmap selected) {
    // Both drawables are shared by the selectors of all eight dots.
    Drawable bckNormal = new BitmapDrawable(getResources(), normal);
    Drawable bckSelected = new BitmapDrawable(getResources(), selected);
    // Every dot view is sized to the larger width and height of the two images so both states fit;
    // the cast requires LinearLayout params on the dot views.
    int max_width = Math.max(normal.getWidth(), selected.getWidth());
    int max_height = Math.max(normal.getHeight(), selected.getHeight());

    for (int i = 0; i < padDotIds.length; i++) {
      StateListDrawable sld = new StateListDrawable();
      // The selected state goes first because the empty state set matches every state and would
      // shadow anything added after it.
      sld.addState(new int[] { android.R.attr.state_selected }, bckSelected);
      sld.addState(new int[] {}, bckNormal);
      View dotView = findViewById(padDotIds[i]);

      LayoutParams params = (LayoutParams) dotView.getLayoutParams();
      params.width = max_width;
      params.height = max_height;
      dotView.setLayoutParams(params);
      PinView.setBackgroundCompat(dotView, sld);
    }
  }

  public void setPinDotSelector(Drawable normal, Drawable selected) {
    for (int i = 0; i < padDotIds.length; i++) {
      StateListDrawable sld = new StateListDrawable();
      sld.addState(new int[] { android.R.attr.state_selected }, selected);
      sld.addState(new int[] {}, normal);
      View dotView = findViewById(padDotIds[i]);
      PinView.setBackgroundCompat(dotView, sld);
    }
  }

  public void reset() {
    // Restores the current mode's title and clears the pad and dots. It then reinitialises in
    // VERIFY, reading the stored passcode and length afresh.
    tvMessage.setText(myMode.textId);
    mPasscodeLayout.reset(false);
    onDotInput(0);
    init(MODE.MODE_VERIFY);
  }

  /**
   * onPasscodeSuccess reports CONFIRM after a new passcode is saved and VERIFY after a correct
   * entry.
   */
  public static interface IPasscodeListener {

    public void onPasscodeSuccess(MODE mode);

    public void onPasscodeWrong(MODE mode);

    public void onPasscodeCancel();

  }

  /**
   * Each mode carries the title string shown while it is active.
   */
  public static enum MODE {
    MODE_CREATE(R.string.passcode_title_create),
    MODE_CONFIRM(R.string.passcode_title_confirm),
    MODE_VERIFY(R.string.passcode_title_verify),
    ;

    int textId;

    MODE(int textId) {
      this.textId = textId;
    }
  }

}
