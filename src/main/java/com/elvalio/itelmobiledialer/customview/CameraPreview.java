/*
 * Shows a live device camera preview on a SurfaceView and configures it for either still photos or
 * video. The constructor opens a camera to read its supported preview sizes. onMeasure picks the
 * size closest to the view's shape and sets the view height from its aspect ratio. surfaceChanged
 * reopens the camera, and startPreview applies orientation, sizes and the optional
 * previewCallback. surfaceDestroyed ends any recording and releases the camera, and setCaptureMode
 * releases and restarts it. The camera, cameraId, previewSize and captureMode are shared across
 * these calls, and photo mode needs onMeasure to have set previewSize before the preview starts.
 */
package com.elvalio.itelmobiledialer.customview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Values for captureMode; startPreview treats every value other than modePhoto as video.
     */
    private final int modePhoto = 1;
    private final int modeVideo = 2;
    MediaRecorder recorder;
    /**
     * -1 means no camera has been chosen yet; openCamera replaces -1 with an id and keeps any
     * other value for every later open.
     */
    public int cameraId;
    int captureMode;
    private Camera camera;
    private CamcorderProfile camcorderProfile;
    private SurfaceHolder surfaceHolder;
    private Context context;
    private Size previewSize;
    private List<Size> supportedPreviewSizes;
    public boolean isRecording;
    /**
     * Gets the preview frames (the camera of a video call); set before the preview starts.
     */
    public Camera.PreviewCallback previewCallback;
    private boolean previewActive;
    /**
     * CamcorderProfile quality used in video mode; 0 is CamcorderProfile.QUALITY_LOW.
     */
    int quality;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.captureMode = modePhoto;
        this.cameraId = -1;
        this.isRecording = false;
        this.previewActive = false;
        this.recorder = null;
        this.quality = 0;
        this.context = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // onMeasure needs supportedPreviewSizes, so they are read here from the camera just
        // opened; a camera that cannot be opened leaves them null.
        if (!openCamera()) {
            return;
        }
        this.supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        for (Size size : this.supportedPreviewSizes) {
            Log.e("CameraPreview", size.width + "/" + size.height);
        }
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.captureMode = modePhoto;
        this.cameraId = -1;
        this.isRecording = false;
        this.previewActive = false;
        this.recorder = null;
        this.quality = 0;
        this.context = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (!openCamera()) {
            return;
        }
        this.supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        for (Size size : this.supportedPreviewSizes) {
            Log.e("CameraPreview", size.width + "/" + size.height);
        }
    }

    /**
     * Reopening the camera makes startPreview apply the sizes of the new mode.
     */
    public void setCaptureMode(int mode) {
        this.captureMode = mode;
        releaseCamera();
        restartCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceDestroyed");
        // While video is being recorded, the recorder is torn down and the camera is locked back
        // before release, then reopened and previewed. isRecording is cleared even if that
        // sequence throws.
        if (this.captureMode == modeVideo && this.isRecording) {
            if (this.recorder != null) {
                try {
                    this.recorder.reset();
                    this.recorder.release();
                    this.recorder = null;
                    if (this.camera != null) {
                        this.camera.stopPreview();
                        this.camera.lock();
                        this.camera.release();
                        this.camera = null;
                    }
                    this.camera = Camera.open(this.cameraId);
                    if (this.camera != null) {
                        startPreview();
                    } else {
                        Log.e("CameraPreview", "camera is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.isRecording = false;
        }
        // Runs in both branches, so no camera stays open once the surface is gone.
        releaseCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("CameraPreview", "surfaceChanged()");
        // openCamera releases the previous camera first, so each surface change gets a fresh
        // camera with orientation recomputed for the current display rotation.
        restartCamera();
        // Keeps the preview surface behind the window instead of over other views.
        setZOrderOnTop(false);
        setZOrderMediaOverlay(false);
        Log.e("CameraPreview", "surfaceChanged => w=" + w + ", h=" + h);
        this.surfaceHolder = holder;
        if (this.surfaceHolder.getSurface() == null) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Without preview sizes (no camera could be opened) the view takes the size it is given.
        if (this.supportedPreviewSizes == null) {
            Log.e("CameraPreview", "mSupportedPreviewSizes is null");
            setMeasuredDimension(width, height);
        } else {
            Log.d("CameraPreview", "Calling getOptimalPreviewSize with width=" + width + ",height=" + height);
            this.previewSize = getOptimalPreviewSize(this.supportedPreviewSizes, width, height);
            Log.i("CameraPreview", "optimalPreviewSize : " + this.previewSize.width + " x " + this.previewSize.height);
            // The larger side is divided by the smaller, so the ratio is at least 1 and the view
            // is never shorter than it is wide. Example: a 1280x720 preview on a 1080-wide view
            // gives a ratio of 1.78 and a height of 1920.
            float ratio = this.previewSize.height >= this.previewSize.width ? ((float) this.previewSize.height) / this.previewSize.width : ((float) this.previewSize.width) / this.previewSize.height;
            setMeasuredDimension(width, (int) (ratio * width));
        }
    }

    private boolean openCamera() {
        // Returns true only when Camera.open yields a camera; any exception is logged and yields
        // false with camera left null.
        boolean result = false;
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        try {
            // With no id chosen, id 0 is used if any back-facing camera exists, otherwise id 1 if
            // any front-facing one does. With neither, -1 is kept and passed to Camera.open.
            if (this.cameraId == -1) {
                if (hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    this.cameraId = 0;
                } else if (hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    this.cameraId = 1;
                } else {
                    Log.e("CameraPreview", "No camera available");
                }
            }
            this.camera = Camera.open(this.cameraId);
            if (this.camera != null) {
                result = true;
            }
        } catch (Exception e) {
            Log.e("CameraPreview", "Can't open camera with id " + this.cameraId, e);
            e.printStackTrace();
        }
        return result;
    }

    private void restartCamera() {
        // The preview is started only when a camera was actually opened.
        if (openCamera()) {
            startPreview();
        } else {
            Log.e("CameraPreview", "Failed to init camera!");
        }
    }

    /**
     * Scans every camera the device reports and returns true on the first one facing the given
     * way.
     */
    private static boolean hasCamera(int cameraType) {
        Camera.CameraInfo cInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cInfo);
            if (cInfo.facing == cameraType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception is caught and logged rather than thrown, including a null previewSize in photo
     * mode or a context that is not an Activity.
     */
    private synchronized void startPreview() {
        try {
            int degrees;
            int result;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, info);
            int rotation = ((Activity) this.context).getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            // Front-facing cameras are mirrored, so the orientation is compensated differently
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a front camera with orientation 270 on an unrotated display gives (360
                // - 270) % 360 = 90.
                result = (360 - (degrees + info.orientation) % 360) % 360;
            } else {
                // Example: a back camera with orientation 90 on a display rotated 90 degrees gives
                // (90 - 90 + 360) % 360 = 0.
                result = ((info.orientation - degrees) + 360) % 360;
            }
            this.camera.stopPreview();
            this.camera.setDisplayOrientation(result);
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setRotation(result);
            if (this.captureMode == modePhoto) {
                parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
                Size pictureSize = getPictureSize(parameters.getSupportedPictureSizes());
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            } else {
                // Video mode sizes the preview to the profile's frame size instead of the measured
                // previewSize.
                this.camcorderProfile = CamcorderProfile.get(this.cameraId, this.quality);
                parameters.setPreviewSize(this.camcorderProfile.videoFrameWidth, this.camcorderProfile.videoFrameHeight);
                // setRecordingHint exists only from API level 14.
                if (Build.VERSION.SDK_INT >= 14) {
                    parameters.setRecordingHint(true);
                }
            }
            this.camera.setParameters(parameters);
            this.camera.setPreviewDisplay(this.surfaceHolder);
            this.camera.unlock();
            this.camera.reconnect();
            if (this.previewCallback != null) {
                this.camera.setPreviewCallback(this.previewCallback);
            }
            this.camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraPreview", "Can't start camera preview due to IOException", e);
        }
    }

    /**
     * Setting camera to null makes a second call do nothing.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            Log.w("CameraPreview", "releasing Camera");
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Returns null when sizes is null or empty. Otherwise the second pass, which accepts any
     * ratio, guarantees that a size is chosen.
     */
    private static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        Size optimalSize = null;
        if (sizes != null) {
            double targetRatio = ((double) h) / ((double) w);
            double minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                // Example: w 1280 and h 720 give a target of 0.5625. 1920x1080 matches the ratio
                // with a height gap of 360 and 1280x720 with a gap of 0, so 1280x720 wins;
                // 640x480, at 0.75, is outside the 0.1 tolerance.
                if (!(Math.abs((((double) size.height) / ((double) size.width)) - targetRatio) > 0.1d)) {
                    // Strict less-than keeps the earlier size on a tie.
                    if (((double) Math.abs(size.height - h)) < minDiff) {
                        optimalSize = size;
                        minDiff = (double) Math.abs(size.height - h);
                    }
                }
            }
            // No size matches the aspect ratio, so only the height is compared
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Size size : sizes) {
                    if (((double) Math.abs(size.height - h)) < minDiff) {
                        optimalSize = size;
                        minDiff = (double) Math.abs(size.height - h);
                    }
                }
            }
        }
        return optimalSize;
    }

    // Picks the widest 4:3 picture size no wider than 1280
    private static Size getPictureSize(List<Size> sizes) {
        Size biggest = null;
        for (Size size : sizes) {
            // Integer division makes this test approximate: 1280x960 gives 320 and 320, and so
            // does 1280x962.
            boolean isFourByThree = size.width / 4 == size.height / 3;
            boolean isWider = biggest == null || size.width > biggest.width;
            boolean withinLimit = size.width <= 1280;
            if (isFourByThree && isWider && withinLimit) {
                biggest = size;
            }
        }
        if (biggest != null) {
            return biggest;
        }
        // When no 4:3 size fits, the first listed size is used; an empty list throws here, and
        // startPreview catches it.
        return sizes.get(0);
    }
}
