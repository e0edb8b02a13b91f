/*
 * Shows a fingerprint unlock prompt inside an Activity and updates an icon and a status line as
 * authentication moves on. The prompt is built only when the context is an Activity and the device
 * reports fingerprint hardware with at least one enrolled print; otherwise the view stays empty
 * and no FingerPrintManager is created. The manager reports back through mCallback, which restyles
 * the views and passes success and errors to the IUnlockListener given to setListener. destroy
 * stops the manager.
 */
package incredible.apps.applock.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;
import incredible.apps.applock.fp.Reprint;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.util.FingerPrintManager;

public class FingerPrintLayout extends FrameLayout {
    private FingerPrintManager mFingerPrintManager;
    private ImageView mIcon;
    private TextView mErrorTextView;
    private IUnlockListener mListener;
    /**
     * Default hint color until init replaces it with the theme's fingerprint text color; onReset
     * restores the status text to it after the error or success color.
     */
    int textColor = 0x42000000;
    private Bitmap themeBitmap = null;

    @SuppressLint("NewApi")
    public FingerPrintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FingerPrintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FingerPrintLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (getContext() instanceof Activity) {
            // Reprint is initialized with the Activity before the hardware and enrollment checks
            // below.
            Reprint.initialize((Activity) getContext());
            if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                LayoutInflater.from(getContext()).inflate(R.layout.fingerprint_dialog_content, this, true);
                mIcon = findViewById(R.id.fingerprint_icon);
                mErrorTextView = findViewById(R.id.fingerprint_status);
                // mCallback is already assigned here because field initializers run after super()
                // returns and before the constructor calls init().
                mFingerPrintManager = new FingerPrintManager((Activity) getContext(), mCallback);
                mFingerPrintManager.init();
                textColor = LockThemeUtils.getInstance().getFingerTextColor();
                ((TextView) findViewById(R.id.fingerprint_description)).setTextColor(textColor); // set fingerprint description text color
                // A null bitmap keeps the icon from the inflated layout; onReset then falls back
                // to ic_finger_g.
                themeBitmap = LockThemeUtils.getInstance().getFingerPrintBitmap();
                if (themeBitmap != null) {
                    mIcon.setImageBitmap(themeBitmap);
                }
                mErrorTextView.setTextColor(textColor);
            }
        }
    }

    public void setListener(IUnlockListener l) {
        this.mListener = l;
    }

    /**
     * Does nothing when init created no manager, that is without an Activity context, hardware or
     * an enrolled print.
     */
    public void destroy() {
        if(mFingerPrintManager != null)
            mFingerPrintManager.stopListener();
    }

    private FingerPrintManager.IFingerCallback mCallback = new FingerPrintManager.IFingerCallback() {
        @Override
        public void showError(CharSequence error) {
            mIcon.setImageResource(R.drawable.ic_fingerprint_error);
            mErrorTextView.setText(error);
            mErrorTextView.setTextColor(0xFFF4511E);
            if (mListener != null)
                mListener.error();
        }

        @Override
        public void onReset() {
            mErrorTextView.setTextColor(textColor);
            mErrorTextView.setText(mErrorTextView.getResources().getString(
                    R.string.fingerprint_hint));
            if (themeBitmap != null) {
                mIcon.setImageBitmap(themeBitmap);
            } else {
                mIcon.setImageResource(R.drawable.ic_finger_g);
            }
        }

        @Override
        public void onAuthenticatedPre() {
            mIcon.setImageResource(R.drawable.ic_fingerprint_success);
            mErrorTextView.setTextColor(0xFF009688);
            mErrorTextView.setText(mErrorTextView.getResources().getString(
                    R.string.fingerprint_success));

        }

        @Override
        public void onAuthenticated() {
            if (mListener != null) mListener.onSuccess();
        }
    };

    public interface IUnlockListener {
        void onSuccess();

        void error();
    }

}
