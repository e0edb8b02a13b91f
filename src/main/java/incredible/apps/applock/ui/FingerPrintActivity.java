/*
 * Blank full-screen activity that hosts a FingerPrintManager and turns its callbacks into
 * broadcasts limited to this package (ACTION_SHOW, ACTION_ERROR, ACTION_AUTHENTICATED and others)
 * for another component to act on. It is started from the Application, and a static reference to
 * the latest instance lets stopFinger close it from outside. Touching the screen or calling
 * stopFinger finishes it, and onDestroy stops the listener and sends ACTION_DESTROY.
 */
package incredible.apps.applock.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import incredible.apps.applock.util.FingerPrintManager;
import incredible.apps.applock.util.PreferenceSettings;

public class FingerPrintActivity extends Activity {

    public static void startFinger(Application context) {
        Intent intent = new Intent(context, FingerPrintActivity.class);
        // Required because the launch comes from an Application context rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private FingerPrintManager mFingerPrintManager;
    private FingerPrintManager.IFingerCallback mCallback = new FingerPrintManager.IFingerCallback() {
        @Override
        public void showError(CharSequence error) {
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(new Intent("ACTION_ERROR").putExtra("error_msg", error).setPackage(getPackageName()));
        }

        @Override
        public void onReset() {
            sendBroadcast(new Intent("ACTION_RESET").setPackage(getPackageName()));
        }

        @Override
        public void onAuthenticatedPre() {
            sendBroadcast(new Intent("ACTION_AUTHENTICATED_PRE").setPackage(getPackageName()));
        }

        @Override
        public void onAuthenticated() {
            sendBroadcast(new Intent("ACTION_AUTHENTICATED").setPackage(getPackageName()));
        }
    };

    /**
     * Finishes the most recently created instance and clears the reference, so repeated calls do
     * nothing.
     */
    public static void stopFinger() {
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    private static Activity activity;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys are consumed while isAlertSound is true; otherwise they get the
                // default handling.
                return PreferenceSettings.isAlertSound();
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        // Any touch finishes the activity, which leads to onDestroy and ACTION_DESTROY; returning
        // false does not consume the event.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
        mFingerPrintManager = new FingerPrintManager(this, mCallback);
        mFingerPrintManager.init();
        // Sent after init, so receivers learn of the screen once listening has been set up.
        sendBroadcast(new Intent("ACTION_SHOW").setPackage(getPackageName()));
    }

    @Override
    protected void onDestroy() {
        // The listener is stopped before ACTION_DESTROY is sent; the static reference is cleared
        // last, and only if no newer instance has taken it.
        if (mFingerPrintManager != null) mFingerPrintManager.stopListener();
        getApplicationContext().sendBroadcast(new Intent("ACTION_DESTROY").setPackage(getPackageName()));
        super.onDestroy();
        if (activity == this) activity = null;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while waiting for the fingerprint
    }
}
