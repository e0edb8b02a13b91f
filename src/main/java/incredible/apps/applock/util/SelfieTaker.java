package incredible.apps.applock.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;

import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.db.IntruderHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes the intruder photo with the front camera, silently: the lock screen may be shown by a
 * service that has no window, so the preview goes to an off-screen SurfaceTexture. The JPEG is
 * written to IncApplock/.intruders/ and mIntruder is then handed to IntruderHelper, which stores it.
 * Needs the CAMERA permission; without it (or without a camera) no photo is taken.
 */
public class SelfieTaker {

    public Intruder mIntruder;

    private final IntruderHelper mHelper;
    private Camera mCamera;
    private SurfaceTexture mPreview;
    private boolean mTaking;

    public SelfieTaker(Context context) {
        // IntruderHelper's handler belongs to the thread that makes it, the main thread here.
        mHelper = new IntruderHelper(context.getApplicationContext());
    }

    /**
     * Opens the front camera (camera 0 when there is no front one), once.
     */
    public void init() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(getFrontCameraId());
            mPreview = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mPreview);
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    private static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    public void takePicture() {
        if (mCamera == null || mTaking) {
            return;
        }
        final Intruder intruder = mIntruder;
        try {
            mCamera.startPreview();
            mTaking = true;
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    mTaking = false;
                    savePicture(data, intruder);
                }
            });
        } catch (Exception e) {
            mTaking = false;
            e.printStackTrace();
        }
    }

    private void savePicture(byte[] data, Intruder intruder) {
        File dir = new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders/");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (data != null) {
                    out.write(data);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mHelper.lookMyPrivate = intruder;
        mHelper.picPath = file.getAbsolutePath();
        mHelper.mHandler.sendEmptyMessage(IntruderHelper.LOOKMYPRIVATE_PICOK);
    }

    public void release() {
        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception ignored) {
            }
            mCamera = null;
        }
        if (mPreview != null) {
            mPreview.release();
            mPreview = null;
        }
        mTaking = false;
    }
}
