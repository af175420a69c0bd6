/*
 * Runs a full-screen camera that lets the user take several photos in a row and returns their file
 * paths to the caller. Each lifecycle pass goes onResume → openCamera → configureCameraPreview,
 * and onPause or cancelCapture releases the camera again. A capture sends the JPEG bytes as
 * message 1 to backgroundHandler, which reposts the work to the main looper. There it is rotated,
 * compressed, written to a file, added to imagePaths and shown as a thumbnail. cameraAngle and
 * currentCameraIndex are shared by preview setup, picture rotation and instance-state saving.
 * Pinch gestures drive zoom and single taps drive autofocus.
 */
package com.talvero.rmappsuite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ImageUtils;
import app.util.ToastUtils;
import app.util.TimestampUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class RMCameraActivity extends Activity implements Camera.AutoFocusCallback, SurfaceHolder.Callback {

    /**
     * Set in configureCameraPreview, and read by calculateFocusRect to convert touch pixels into
     * camera focus coordinates.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Clockwise degrees computed by setCameraDisplayOrientation; used for the preview orientation,
     * the picture rotation parameter and the save-time rotation.
     */
    private int cameraAngle = 0;
    /**
     * Finger spacing at the last pinch step; handleZoom compares new spacings against it.
     */
    private float lastTouchDistance = 0;
    /**
     * Index passed to Camera.open; switchCamera only changes it when it is 0 or 1.
     */
    private int currentCameraIndex = 0;
    private String flashMode;
    private ImageButton captureButton, flashButton, switchCameraButton, doneButton, cancelButton;
    private RoundedImageView previousImagesView;
    private Handler backgroundHandler;
    /**
     * Paths of saved images in capture order; index 0 is the first picture taken.
     */
    private ArrayList<String> imagePaths;
    private TextView imageCountText;
    /**
     * Started once in setupBackgroundHandler and quit in onDestroy.
     */
    private HandlerThread handlerThread = new HandlerThread("cameraHandlerThread");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rmcamera_layout);
        bindViews();
        setupBackgroundHandler();
        imagePaths = new ArrayList<String>();

        // The same three keys are written in onSaveInstanceState, so a rotation keeps the captured
        // list and the camera choice.
        if (savedInstanceState != null) {
            imagePaths = savedInstanceState.getStringArrayList("fileList");
            cameraAngle = savedInstanceState.getInt("cameraAngle");
            currentCameraIndex = savedInstanceState.getInt("currentCameraIndex");
            // The badge shows the count, and the thumbnail shows the first image rather than the
            // latest.
            if (imagePaths.size() > 0) {
                imageCountText.setText(Integer.toString(imagePaths.size()));
                imageCountText.setVisibility(View.VISIBLE);
                updatePreviewThumbnail(imagePaths.get(0));
            } else {
                imageCountText.setVisibility(View.GONE);
            }
        }

        // If there is no permission granted to access the camera, request one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ToastUtils.showToast(this, "Camera permission is needed to take pictures.");
            }
            // Request code 2; the activity does not override the permission result callback, so
            // onResume's availability probe decides whether the camera opens.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA}, 2);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the looper; capture messages still queued at this point are not delivered, so
        // those pictures are not saved.
        handlerThread.quit();
        super.onDestroy();
        System.gc();
    }

    private void setupBackgroundHandler() {
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Created on the background thread but bound to the main looper, so the posted
                // Runnable and its compression run on the UI thread.
                Handler handler = new Handler(getApplicationContext().getMainLooper());

                switch (msg.what) {

                    case 1:
                        final byte[] data = (byte[]) msg.obj;

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    byte[] pictureBytes;
                                    // Samsung devices rotate by cameraAngle, with 90 and 270
                                    // swapped for any camera index above 0. Example: front camera
                                    // at index 1 with angle 90 saves with rotation 270.
                                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                                        int rotation = cameraAngle;
                                        if (currentCameraIndex > 0) {
                                            if (cameraAngle == 90) {
                                                rotation = 270;
                                            } else if (cameraAngle == 270) {
                                                rotation = 90;
                                            }
                                        }
                                        pictureBytes = ImageUtils.compressBytes(rmAppSuite.getAppContext(), data, rotation);
                                    } else {
                                        // Other makers save unrotated, except a camera above index
                                        // 0 at 90 or 270 degrees, which is turned 180.
                                        int rotation = 0;
                                        if (currentCameraIndex > 0 && (cameraAngle == 90 || cameraAngle == 270))
                                            rotation = 180;
                                        pictureBytes = ImageUtils.compressBytes(rmAppSuite.getAppContext(), data, rotation);
                                    }
                                    String filename = createImagePath();
                                    saveImage(pictureBytes, filename);
                                    // Runs on the main thread, the same thread as takePicture's
                                    // callback, which reads imagePaths.size() for the badge.
                                    imagePaths.add(filename);
                                    updatePreviewThumbnail(filename);
                                } catch (IOException e) {
                                    ToastUtils.showToast(rmAppSuite.getAppContext(), "There was an error taking the picture: " + e.getMessage());
                                }
                            }
                        });
                        break;
                }
            }
        };
    }

    private String createImagePath() {
        // Creates one folder level under external storage; mkdir's result is not checked.
        File folder = new File(Environment.getExternalStorageDirectory() + "/MyImages");
        if (!folder.exists()) {
            folder.mkdir();
        }
        // Names are unique only as far as TimestampUtils.currentTimestamp differs between
        // captures.
        return Environment.getExternalStorageDirectory() + "/MyImages/" + "image" + TimestampUtils.currentTimestamp() + ".png";
    }

    private void saveImage(byte[] pictureBytes, String filename) throws IOException {
        // The finally block closes the stream even when write throws, and the IOException still
        // reaches the caller.
        FileOutputStream outputStream = new FileOutputStream(filename);
        try {
            outputStream.write(pictureBytes);
        } finally {
            outputStream.close();
        }
    }

    /*
     * Bind the layout elements to private member variables.
     */
    private void bindViews() {

        captureButton = (ImageButton) findViewById(R.id.capture_image);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the picture callback restarts the preview, so a second tap cannot
                // start a capture while one is in progress.
                captureButton.setEnabled(false);
                takePicture();
            }
        });

        previousImagesView = (RoundedImageView) findViewById(R.id.previousImages);
        previousImagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageViewer();
            }
        });

        doneButton = (ImageButton) findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishWithResult();
            }
        });

        flashButton = (ImageButton) findViewById(R.id.btnFlash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleFlash();
            }
        });

        switchCameraButton = (ImageButton) findViewById(R.id.btnFrontBackCamera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchCamera();
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelCapture();
            }
        });

        imageCountText = (TextView) findViewById(R.id.previousImagesCount);
    }

    private void initFlashMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to "on" when nothing is saved; a value other than on, off or auto passes
        // resource 0 to setFlashMode.
        String flashSetting = preferences.getString("cameraFlashSetting", "on");
        int resource = 0;
        if(flashSetting.equalsIgnoreCase("on"))
            resource = R.drawable.ic_flash_on_white_24dp;
        else if(flashSetting.equalsIgnoreCase("off"))
            resource = R.drawable.ic_flash_off_white_24dp;
        else if(flashSetting.equalsIgnoreCase("auto"))
            resource = R.drawable.ic_flash_auto_white_24dp;
        setFlashMode(flashSetting, resource);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("fileList", imagePaths);
        outState.putInt("cameraAngle", cameraAngle);
        outState.putInt("currentCameraIndex", currentCameraIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats onCreate's restore after onStart; a missing "fileList" key would leave
        // imagePaths null.
        imagePaths = savedInstanceState.getStringArrayList("fileList");
        cameraAngle = savedInstanceState.getInt("cameraAngle");
        currentCameraIndex = savedInstanceState.getInt("currentCameraIndex");
    }

    private void configureCameraPreview() {

        Camera.Parameters param = camera.getParameters();

        List<Camera.Size> size = param.getSupportedPreviewSizes();
        // Sorts by pixel count, largest first, so the first size that the camera accepts wins.
        Collections.sort(size, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }

        });

        int index = 0;
        boolean sizeFound = true;
        // index is incremented before setParameters, so when a size is rejected the catch moves to
        // the next smaller one. The loop ends on the first success or when the list runs out.
        while (sizeFound && index < size.size()) {
            try {
                param.setPreviewSize(size.get(index).width, size.get(index).height);
                // The picture size is set to the same dimensions as the chosen preview size.
                param.setPictureSize(size.get(index).width,
                        size.get(index).height);
                param.setRotation(cameraAngle);
                index++;
                camera.setParameters(param);
                sizeFound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
            surfaceHolder = surfaceView.getHolder();
            // Registers this activity for surface callbacks each time the preview is configured,
            // including after every camera switch.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            updateFlashVisibility();
            updateSwitchCameraVisibility();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateFlashVisibility() {
        // A null list means the camera has no flash, so the button is hidden and the saved setting
        // is not applied.
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        if (!(flashModes == null)) {
            flashButton.setVisibility(View.VISIBLE);
            initFlashMode();
        } else {
            flashButton.setVisibility(View.GONE);
        }
    }

    private void updateSwitchCameraVisibility() {
        boolean hasMultipleCameras = Camera.getNumberOfCameras() > 1;
        switchCameraButton.setVisibility(hasMultipleCameras ? View.VISIBLE : View.GONE);
    }

    private void openCamera(int cameraIndex) {

        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            // The icon shows the direction the switch button will change to, not the current
            // camera.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switchCameraButton.setImageResource(R.drawable.ic_camera_rear_white_24dp);
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                switchCameraButton.setImageResource(R.drawable.ic_camera_front_white_24dp);
            }
            camera = Camera.open(cameraIndex);
        } catch (Exception e) {
            ToastUtils.showToast(this, "There was an error opening the camera: " + e.getMessage());
            // On failure camera stays null, so callers check it before configuring the preview.
            return;
        }
        setCameraDisplayOrientation(cameraIndex);
        camera.setDisplayOrientation(cameraAngle);
    }

    private void setCameraDisplayOrientation(int cameraIndex) {
        // Maps the screen rotation to degrees and combines it with the sensor's mounting
        // orientation.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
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
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the sum is negated. Example: sensor 270, screen 0
            // gives (360 − 270) % 360 = 90.
            cameraAngle = (360 - ((degrees + info.orientation) % 360)) % 360;
        } else {
            // Back camera: sensor 90, screen 90 gives (90 − 90 + 360) % 360 = 0; the added 360
            // keeps the result non-negative.
            cameraAngle = (info.orientation - degrees + 360) % 360;
        }
    }

    private void toggleFlash() {
        if (camera == null) {
            return;
        }
        // Cycles on → off → auto → on, and each step is saved as the new preference.
        if (flashMode.equalsIgnoreCase("on")) {
            setFlashMode("off", R.drawable.ic_flash_off_white_24dp);
        } else if (flashMode.equalsIgnoreCase("off")) {
            setFlashMode("auto", R.drawable.ic_flash_auto_white_24dp);
        } else if (flashMode.equalsIgnoreCase("auto")) {
            setFlashMode("on", R.drawable.ic_flash_on_white_24dp);
        }
    }

    private void switchCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // From index 0 it picks the first front-facing camera; from index 1 it picks the first
        // back-facing one. Any other index stays unchanged, and the same camera is reopened.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && currentCameraIndex == 0) {
                currentCameraIndex = i;
                switchCameraButton.setImageResource(R.drawable.ic_camera_rear_white_24dp);
                break;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && currentCameraIndex == 1) {
                currentCameraIndex = i;
                switchCameraButton.setImageResource(R.drawable.ic_camera_front_white_24dp);
                break;
            }
        }

        // The current camera is released before the new one opens.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        openCamera(currentCameraIndex);
        if (camera != null) {
            configureCameraPreview();
        }
    }

    private void setFlashMode(String mode, int resource) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedModes = parameters.getSupportedFlashModes();
        // Unsupported modes are not sent to the camera, but the icon, field and preference still
        // change to the requested mode.
        if (supportedModes != null && supportedModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
        flashButton.setImageResource(resource);
        flashMode = mode;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("cameraFlashSetting", flashMode);
        // commit writes synchronously, so the setting is stored before initFlashMode next reads
        // it.
        edit.commit();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The caller reads the list under "image_paths"; cancelCapture then releases the camera
        // and finishes.
        intent.putExtra("image_paths", imagePaths);
        setResult(RESULT_OK, intent);
        cancelCapture();
    }

    private void cancelCapture() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Without a prior setResult, the caller receives RESULT_CANCELED.
        finish();
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        showCaptureEffect();
        // Only the JPEG callback is given. The camera stops its preview after a capture, so the
        // callback restarts it.
        camera.takePicture(shutterCallback, null, null, new Camera.PictureCallback() {
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Toast.makeText(getApplicationContext(), "Picture Taken", Toast.LENGTH_SHORT).show();
                        try {
                            Message msg = new Message();
                            msg.obj = data;
                            msg.what = 1;
                            // The bytes are handed off to the background handler; saving finishes
                            // later on the main looper.
                            backgroundHandler.sendMessage(msg);
                            // Shows size + 1 because the new path has not yet been added to
                            // imagePaths.
                            imageCountText.setText(Integer.toString(imagePaths.size() + 1));
                            imageCountText.setVisibility(View.VISIBLE);
                            RMCameraActivity.this.camera.setPreviewDisplay(surfaceHolder);
                            RMCameraActivity.this.camera.startPreview();
                            captureButton.setEnabled(true);
                        } catch (IOException e) {
                            ToastUtils.showToast(rmAppSuite.getAppContext(), "There was an error taking the picture: " + e.getMessage());
                        }
                    }
        });
    }

    /**
     * Fade in the imageFadeView element, then hide it, to provide a visual indication of image capture.
     */
    private void showCaptureEffect(){
        // Fades the overlay in over 300 ms, and the listener hides it at the end of the fade.
        Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        final ImageView fadeView = (ImageView) findViewById(R.id.imageFadeView);
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                fadeView.setVisibility(View.GONE);
            }
        });
        fadeView.setVisibility(View.VISIBLE);
        fadeView.startAnimation(fadeAnimation);
    }

    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    private void updatePreviewThumbnail(String imagePath) {
        // Decodes the full saved file, then scales and crops it to a 100×100 thumbnail.
        Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), 100, 100);
        previousImagesView.setImageBitmap(ThumbImage);
    }

    public void openImageViewer() {
        Intent intent = new Intent(this, HorizontalImageViewer.class);
        intent.putStringArrayListExtra("files", imagePaths);
        // Request code 100; onActivityResult ignores the result.
        this.startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("Surface Changed", "format   ==   " + format + ",   width  ===  " + width + ", height   ===    " + height);
        if (camera == null) {
            return;
        }
        try {
            // Reattaches the preview to the new surface and restarts it; this does nothing while
            // no camera is open.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("Surface Created", "");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("Surface Destroyed", "");
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera so other apps can use it while this activity is not in the
        // foreground.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera only when the probe succeeds; otherwise the preview stays empty.
        if (isCameraAvailable()) {
            try {
                openCamera(currentCameraIndex);
                configureCameraPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isCameraAvailable() {
        Camera cam = null;
        boolean isAvailable;
        try {
            // Opens and releases the camera to check access; a RuntimeException means the camera
            // is in use, missing or not permitted.
            cam = Camera.open(currentCameraIndex);
            isAvailable = true;
        } catch (RuntimeException e) {
            isAvailable = false;
        } finally {
            if (cam != null) {
                cam.release();
            }
        }
        return isAvailable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are consumed even with no camera open.
        if (camera == null) {
            return true;
        }
        Camera.Parameters params = camera.getParameters();
        int action = event.getAction();
        if (event.getPointerCount() > 1) {
            // handle multi-touch events
            switch (action & MotionEvent.ACTION_MASK) {
                // ACTION_DOWN falls through, so both down events record the starting finger
                // spacing.
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_POINTER_DOWN
                    :
                        float pointerDownSpacing = getFingerSpacing(event);
                        Log.d("ACTION_POINTER_DOWN", Float.toString(pointerDownSpacing));
                        lastTouchDistance = pointerDownSpacing;
                        break;

                case MotionEvent.ACTION_MOVE
                    :
                        if (params.isZoomSupported()) {
                            Log.d("ACTION_MOVE", Float.toString(getFingerSpacing(event)));
                            camera.cancelAutoFocus();
                            handleZoom(event, params);
                        }
                        break;
            }
        } else {
            // handle single touch events
            if (action == MotionEvent.ACTION_UP) {
                // A single-finger lift counts as a tap and triggers focus at the lift point.
                handleTapToFocus(event, params);
            }
        }
        return true;
    }

    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);
        Point pt = new Point();
        getWindowManager().getDefaultDisplay().getSize(pt);
        float difference = Math.abs(newDist - lastTouchDistance);
        Log.d("Difference", Float.toString(difference));
        // Spacing changes of 5 px or less are ignored, and lastTouchDistance is not updated for
        // them.
        if (difference > 5f) {
            if (newDist > lastTouchDistance)// zoom in
            {
                if (zoom < maxZoom) {
                    // Moves 5 zoom steps per accepted change and clamps to maxZoom. Example: zoom
                    // 28 with max 30 becomes 33, then 30.
                    zoom += 5;
                    Log.d("ZOOM_IN", Float.toString(zoom));
                    if (zoom > maxZoom)
                        zoom = maxZoom;
                }
            } else if (newDist < lastTouchDistance)// zoom out
            {
                if (zoom > 0) {
                    // Zooms out by 5 and clamps at 0. Example: zoom 3 becomes −2, then 0.
                    zoom -= 5;
                    Log.d("ZOOM_OUT", Float.toString(zoom));
                    if (zoom < 0)
                        zoom = 0;
                }
            }
            lastTouchDistance = newDist;
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    public void handleTapToFocus(MotionEvent event, Camera.Parameters parameters) {

        try {
            int pointerId = event.getPointerId(0);
            int pointerIndex = event.findPointerIndex(pointerId);

            // Get the pointer's current position
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes != null
                    && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                camera.cancelAutoFocus();
                // A 300-pixel square from calculateFocusRect, mapped into the camera's −1000..1000
                // coordinates.
                Rect focusRect = calculateFocusRect(event.getX(), event.getY(), 1);
                Rect meteringRect = calculateFocusRect(event.getX(), event.getY(), 1.5f);

                Camera.Parameters params = camera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // One focus area with the maximum weight, 1000.
                focusAreas.add(new Camera.Area(focusRect, 1000));
                params.setFocusAreas(focusAreas);

                camera.setParameters(params);
                // Passes this activity as the callback, so the result arrives in onAutoFocus.
                camera.autoFocus(this);
            }

        } catch (Exception e) {
            ToastUtils.showToast(this, "There was an error focusing: " + e.getMessage());
        }
    }

    /**
     * Builds a square of 300 × coefficient pixels centred on (x, y), kept inside the surface, then
     * scales it from surface pixels to the camera range -1000..1000. Example: coefficient 1, touch
     * (500,400), surface 1080×1920 gives left 350, top 250, rect (350,250,650,550), returned as
     * (-352,-740,204,-427).
     */
    private Rect calculateFocusRect(float x, float y, float coefficient) {
        Float FOCUS_AREA_SIZE = 300f;
        int areaSize = Float.valueOf(FOCUS_AREA_SIZE * coefficient).intValue();

        int left = clamp((int) x - areaSize / 2, 0, surfaceView.getWidth() - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, surfaceView.getHeight() - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        Matrix matrix = new Matrix();
        matrix.setScale(2000f / surfaceView.getWidth(), 2000f / surfaceView.getHeight());
        matrix.postTranslate(-1000f, -1000f);
        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));

    }

    private int clamp(int value, int min, int max) {
        // Tests max before min, so when max is below min the result is max.
        return value > max ? max : (value < min ? min : value);
    }

    private float getFingerSpacing(MotionEvent event) {
        // Straight-line distance between the first two pointers; needs at least two pointers on
        // screen.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
