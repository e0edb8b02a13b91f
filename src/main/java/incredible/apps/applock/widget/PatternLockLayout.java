/*
 * Pattern lock screen that runs a small stage machine over a BaseLockPatternView: drawing a new
 * pattern, confirming it, and checking it against the stored one. onPatternDetected judges each
 * finished pattern by mStage and moves on through updateStage. updateStage sets the title,
 * switches input on or off and may chain straight into another stage. A single Runnable posted on
 * the pattern view clears a judged pattern after a delay and re-enables input; posting again or
 * starting a new stroke cancels the pending one. Outcomes are reported through IOnPatternListener.
 */
package incredible.apps.applock.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.pattern.BaseLockPatternView;
import incredible.apps.applock.pattern.BaseLockPatternView.Cell;
import incredible.apps.applock.pattern.BaseLockPatternView.OnPatternListener;
import incredible.apps.applock.pattern.LockPatternUtils;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Layout for drawing, confirming and verifying an unlock pattern.
 */
public class PatternLockLayout extends FrameLayout implements OnPatternListener {

  /**
   * Delay before a too-short drawing or a failed confirmation is cleared.
   */
  private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;
  private IOnPatternListener listener;
  protected TextView mMessageText;
  protected BaseLockPatternView mPatternView;
  /**
   * Copy of the first valid drawing, compared with the confirmation drawing and saved when they
   * match.
   */
  private List<Cell> mPattern;

  /**
   * Set to 4 in initView; shorter patterns are rejected while drawing and count as too short when
   * unlocking.
   */
  private int mMinPatternSize;
  private Stage mStage = Stage.DRAW;
  /**
   * Shared by every delayed clear; after a wrong unlock it also returns the stage to UNLOCK so the
   * user can retry.
   */
  private final Runnable clearPatternRunnable = new Runnable() {
    @Override
    public void run() {
      mPatternView.clearPattern();
      mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
      mPatternView.setInputEnabled(true);
      if (mStage == Stage.UnlockWrong) {
        updateStage(Stage.UNLOCK);
      }
    }
  };

  public PatternLockLayout(Context context) {
    super(context);
    init(false);
  }

  public PatternLockLayout(Context context, boolean withTheme) {
    super(context);
    init(withTheme);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    reset();
  }

  public void reset() {
    // Reapplies the stealth and tactile preferences; the stage is left as it is.
    initPref();
    removeClearPatternRunnable();
    mPatternView.clearPattern();
    mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
    mPatternView.setInputEnabled(true);
  }

  private void init(boolean withTheme) {
    // The modern layout is used unless a theme object is present; then pattern_modern decides, and
    // a missing key means the classic layout.
    boolean isModern = true;
    JSONObject jsonObject = null;
    if (withTheme) {
      jsonObject = LockThemeUtils.getInstance().getPatternJSON();
      if (jsonObject != null) {
        isModern = jsonObject.optBoolean("pattern_modern");
      }
    }
    int resId = R.layout.layout_patternlock;
    if (isModern) {
      resId = R.layout.layout_patternlock_modern;
    }
    // Inflated with no parent, so the root's layout params are not applied.
    addView(LayoutInflater.from(getContext()).inflate(resId, null));
    // Every instance starts in DRAW; UNLOCK is entered only through a call to updateStage or on
    // the return from UnlockWrong.
    initView(Stage.DRAW);
    if (jsonObject != null) {
      initTheme(jsonObject);
    }
  }

  public void initTheme(JSONObject jsonObject) {
    Typeface typeface = LockThemeUtils.getInstance().getPatternHintTypeFace(jsonObject);
    if (typeface != null) {
      mMessageText.setTypeface(typeface);
    }
    mMessageText.setTextColor(LockThemeUtils.getInstance().getColorInt(jsonObject, "hint_text_color", 0xfffff857));
    mPatternView.initTheme(jsonObject);
  }

  private void initView(Stage stage) {
    mMinPatternSize = 4;
    mMessageText = findViewById(R.id.pattern_lock_title);

    mPatternView = findViewById(R.id.pattern_view);
    // updateStage replaces this text at once with the stage's own message.
    mMessageText.setText(R.string.msg_draw_pattern_to_unlock);
    mPatternView.setInStealthMode(false);
    mPatternView.setHapticFeedbackEnabled(isHapticFeedbackPatternEnabled());
    mPatternView.setOnPatternListener(this);

    // set the stage and update UI
    updateStage(stage);
  }

  protected void removeClearPatternRunnable() {
    mPatternView.removeCallbacks(clearPatternRunnable);
  }

  /**
   * Removing first keeps a single clear pending and restarts its delay.
   */
  protected void postClearPatternRunnable() {
    removeClearPatternRunnable();
    mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
  }

  protected void postClearSuccessPatternRunnable() {
    removeClearPatternRunnable();
    // The shorter one-second delay is used after both a correct and a wrong unlock.
    mPatternView.postDelayed(clearPatternRunnable, 1000);
  }

  @Override
  public void onPatternStart() {
    // A new stroke cancels a pending clear so it is not wiped mid-draw, and drops the wrong
    // coloring.
    removeClearPatternRunnable();
    mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
  }

  @Override
  public void onPatternCleared() {
    removeClearPatternRunnable();
  }

  @Override
  public void onPatternCellAdded(List<Cell> pattern) {
  }

  @Override
  public void onPatternDetected(List<Cell> pattern) {
    switch (mStage) {
      // DRAWTOOSHORT keeps accepting input, so a retry is judged like a first drawing.
      case DRAW: case DRAWTOOSHORT:
        if (pattern.size() < mMinPatternSize) {
          updateStage(Stage.DRAWTOOSHORT);
        } else {
          // Copied so that later changes to the passed list do not alter the stored drawing.
          mPattern = new ArrayList<Cell>(pattern);
          updateStage(Stage.DRAWVALID);
        }
        break;
      case CONFIRM:
      case CONFIRMWRONG:
        // List.equals compares the cells in order, so the same cells in another order fail.
        if (pattern.equals(mPattern)) {
          updateStage(Stage.CONFIRMCORRECT);
        } else {
          updateStage(Stage.CONFIRMWRONG);
        }
        break;
      case UNLOCK:
        if (isPatternCorrect(pattern)) {
          // Input stays off until the success clear runs one second later.
          mPatternView.setInputEnabled(false);
          postClearSuccessPatternRunnable();
          onSuccess(pattern);
        } else {
          // A too-short attempt shows the connect-dots hint and is not reported to the listener.
          if (pattern.size() < mMinPatternSize) {
            mMessageText.setText(Stage.DRAWTOOSHORT.messageId);
          } else {
            mMessageText.setText(R.string.msg_try_again);
            if (listener != null) {
              listener.onPatternWrong(Stage.UNLOCK);
            }
          }
          // UnlockWrong keeps the message just set, disables input and returns to UNLOCK after one
          // second.
          updateStage(Stage.UnlockWrong);
        }
        break;
    }
  }

  public void initPref() {
    mPatternView.clearPattern();
    mPatternView.setInStealthMode(PreferenceSettings.isStealthPattern());
    mPatternView.setTactileFeedbackEnabled(PreferenceSettings.isHapticFeedback());
  }

  protected boolean isHapticFeedbackPatternEnabled() {
    return PreferenceSettings.isHapticFeedback();
  }

  protected boolean isPatternCorrect(List<Cell> pattern) {
    // Compares the string that patternToSha1 derives from the cells with the stored recovery
    // pattern.
    return LockPatternUtils.patternToSha1(pattern).equals(PreferenceSettings.getRecoveryPattern());
  }

  protected void onSuccess(List<Cell> pattern) {
    if (listener != null) {
      listener.onPatternSuccess(mStage, pattern);
    }
  }

  protected void onWrongPattern() {
    if (listener != null) {
      listener.onPatternWrong(mStage);
    }
  }

  protected void onCancel() {

  }

  protected void onForgotPassword() {

  }

  public void setMessage(String text) {
    mMessageText.setText(text);
  }

  /**
   * Updates the messageText view to represent the current stage of the lock
   * pattern.
   *
   */
  public void updateStage(Stage stage) {
    final Stage previousStage = mStage;

    mStage = stage;
    // the wrong-unlock message is set by the caller
    if (mStage != Stage.UnlockWrong) {
      mMessageText.setText(mStage.messageId);
    }
    // Input follows the stage's patternEnabled flag, so DRAWVALID, CONFIRMCORRECT and UnlockWrong
    // block drawing.
    mPatternView.setInputEnabled(mStage.patternEnabled);

    switch (mStage) {
      case DRAW:
        mPatternView.clearPattern();
        break;
      case DRAWTOOSHORT:
        // The wrong pattern stays on screen for two seconds before the clear runnable erases it;
        // the stage stays DRAWTOOSHORT.
        mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
        postClearPatternRunnable();
        break;
      case CONFIRM:
        mPatternView.clearPattern();
        break;
      case CONFIRMWRONG:
        mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
        postClearPatternRunnable();
        // Falls back to DRAW at once, so the user must draw and confirm a new pattern from
        // scratch; DRAW's message is then overwritten with the try-again text.
        updateStage(Stage.DRAW);
        mMessageText.setText(Stage.CONFIRMWRONG.messageId);
        if (listener != null) {
          // mStage is DRAW by now, so the listener receives DRAW rather than CONFIRMWRONG.
          listener.onPatternWrong(mStage);
        }
        break;
      case DRAWVALID:
        // Passes straight on to CONFIRM, which clears the board for the confirmation drawing.
        updateStage(Stage.CONFIRM);
        break;
      case CONFIRMCORRECT:
        if (mPattern != null) {
          // Stores the string from patternToSha1, not the cell list.
          PreferenceSettings.saveRecoveryPattern(LockPatternUtils.patternToSha1(mPattern));
        }
        if (listener != null) {
          // Input stays disabled in this stage until some caller changes it.
          listener.onPatternSuccess(mStage, mPattern);
        }
        break;
      case UnlockWrong:
        // Shows the failed pattern as wrong for one second before it is cleared and the stage
        // returns to UNLOCK.
        postClearSuccessPatternRunnable();
        mPatternView.setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
        break;
    }
  }

  public void setListener(IOnPatternListener listener) {
    this.listener = listener;
  }

  public static interface IOnPatternListener {

    public void onPatternSuccess(Stage stage, List<BaseLockPatternView.Cell> pattern);

    public void onPatternWrong(Stage stage);

  }

  /**
   * Each stage carries its title string and whether the pattern view accepts input while it is
   * active.
   */
  public enum Stage {

    DRAW(R.string.msg_draw_an_unlock_pattern, true),
    DRAWTOOSHORT(R.string.apmsg_connect_4_dots, true),
    DRAWVALID(R.string.msg_pattern_recorded, false),
    CONFIRM(R.string.msg_redraw_pattern_to_confirm, true),
    CONFIRMWRONG(R.string.msg_try_again, true),
    CONFIRMCORRECT(R.string.msg_your_new_unlock_pattern, false),
    UNLOCK(R.string.msg_draw_pattern_to_unlock, true),
    UnlockWrong(R.string.msg_try_again, false),;

    Stage(int messageId, boolean patternEnabled) {
      this.messageId = messageId;
      this.patternEnabled = patternEnabled;
    }

    final public int messageId;
    final public boolean patternEnabled;
  }
}
