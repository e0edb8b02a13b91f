/*
 * Shows a security-question recovery screen for a forgotten pattern or passcode. init builds the
 * views, shows the stored question and wires the buttons. The reset button stays disabled until
 * the answer field has text, and pressing it compares the typed answer with the stored one. A
 * match reports success to the IOnForgetListener, and a mismatch marks the field as wrong. setMode
 * chooses pattern or passcode wording and applies theme colors, and getContrastVersionForColor
 * gives the answer field a background color based on that text color.
 */
package incredible.apps.applock.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.PreferenceSettings;

import org.json.JSONObject;

public class ForgetPasswordLayout extends FrameLayout {
    private EditText etAnswer;
    private TextView tvQuestion;
    private Button btnReset;
    private IOnForgetListener mListener;
    private Button btnCancel;

    public ForgetPasswordLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public ForgetPasswordLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ForgetPasswordLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with attachToRoot false and then added, so the layout root becomes a child of
        // this frame.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_forget_recover, this, false));
        tvQuestion = findViewById(R.id.tv_question);
        // The stored question index picks an entry of pref_questions_list_titles, so it has to lie
        // within that array.
        tvQuestion.setText(getResources().getStringArray(R.array.pref_questions_list_titles)[PreferenceSettings.getQuestionIndex()]);
        etAnswer = findViewById(R.id.et_answer);
        btnReset = findViewById(R.id.fab_reset);
        btnCancel = findViewById(R.id.fab_cancel);
        btnReset.setEnabled(false);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Only the typed answer is trimmed, and case is ignored: " Blue " matches a
                    // stored "blue" but not a stored " blue". Nothing happens when no listener is
                    // set.
                    if (etAnswer.getText().toString().trim().equalsIgnoreCase(PreferenceSettings.getUserAnswer())) {
                        mListener.onSuccess();
                    } else {
                        etAnswer.setError(getContext().getString(R.string.wrong_input));
                    }
                }
            }
        });
        etAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the wrong-answer error. The button is enabled for any non-empty
                // text, including text of only spaces, which trim then reduces to nothing before
                // the comparison.
                etAnswer.setError(null);
                btnReset.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    // Returns a desaturated color with brightness flipped to contrast with the given color
    public static int getContrastVersionForColor(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // A value of exactly 0.5 counts as bright and becomes 0.3. Example: value 0.9 and
        // saturation 1.0 become value 0.3 and saturation 0.2; value 0.2 becomes 0.7.
        if (hsv[2] < 0.5) {
            hsv[2] = 0.7f;
        } else {
            hsv[2] = 0.3f;
        }
        hsv[1] = hsv[1] * 0.2f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Any mode other than 0 selects the passcode wording; the same lock-type name fills the reset
     * button, title and subtitle formats.
     */
    public void setMode(int mode) {
        TextView title = findViewById(R.id.title);
        TextView body = findViewById(R.id.subtitle);
        btnReset.setText(getResources().getString(R.string.title_reset, getResources().getString(
                mode == 0 ?
                        R.string.locktype_pattern : R.string.locktype_passcode)));
        title.setText(getResources().getString(R.string.recover_title, mode == 0 ?
                getResources().getString(R.string.locktype_pattern)
                : getResources().getString(R.string.locktype_passcode)));
        body.setText(getResources().getString(R.string.recover_subtitle, mode == 0 ?
                getResources().getString(R.string.locktype_pattern)
                : getResources().getString(R.string.locktype_passcode)));
        int textColor;
        // Starts from hint_text_color in the passcode JSON. 0xFFFFF857 is used when there is no
        // JSON and is also the fallback passed to getColorInt; getCenterTextColor then gives the
        // final color.
        JSONObject passcodeJson = LockThemeUtils.getInstance().getPasscodeJSON();
        if (passcodeJson != null)
            textColor = LockThemeUtils.getInstance().getColorInt(passcodeJson, "hint_text_color",
                    0xFFFFF857);
        else textColor = 0xFFFFF857;

        textColor = LockThemeUtils.getInstance().getCenterTextColor(textColor);
        title.setTextColor(textColor);
        body.setTextColor(textColor);
        tvQuestion.setTextColor(textColor);
        etAnswer.setTextColor(textColor);
        btnReset.setTextColor(textColor);
        btnCancel.setTextColor(textColor);
        // The answer field background takes the shared text color with low saturation and
        // brightness on the other side of 0.5, so text and background differ in brightness.
        etAnswer.setBackgroundColor(getContrastVersionForColor(textColor));
    }

    public void setListener(IOnForgetListener listener) {
        this.mListener = listener;
    }

    public interface IOnForgetListener {
        void onCancel();

        void onSuccess();
    }
}
