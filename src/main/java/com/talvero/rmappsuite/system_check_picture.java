/*
 * Shows a full-screen camera preview under a drawn orange frame, captures one photo, saves it as a
 * JPEG and returns its path to the calling activity. The camera is opened in onResume and released
 * in onPause. surfaceCallback attaches the camera to the surface and starts the preview once a
 * size is chosen, which sets previewing. takePicture, triggered from the MENU key or doPicture,
 * only works while previewing. pictureCallback then shows a progress dialog and hands off to a
 * worker thread that calls savePictureData, which writes the file through saveBitmap, sets the
 * result and finishes. The file name comes from the "fileName" intent extra.
 */
package com.talvero.rmappsuite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class system_check_picture extends Activity implements View.OnClickListener {

	ImageView drawingImage,overlayImage;
	ProgressDialog savingDialog;
	/**
	 * Absolute path of the saved file. saveBitmap sets it and clears it to null when writing
	 * fails, and the caller then receives RESULT_CANCELED.
	 */
	private String filePath;

	private String fileName;
    private MediaScannerConnection mediaScanner;

	Bitmap gridBitmap,photoBitmap;
	/**
	 * Static, so the last saved photo stays referenced beyond this activity instance.
	 */
	static Bitmap savedBitmap;
	
	Paint gridPaint;
	

	PointF startPoint = new PointF();
	PointF endPoint = new PointF();
	float zoom = 1;

    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private Camera camera = null;
    /**
     * True only between startPreview and a capture or pause. It stops takePicture from firing
     * without a preview or twice for one preview.
     */
    private boolean previewing=false;
	File photoFile = null; File photoDir = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_check_picture);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			fileName = extras.getString("fileName");
		}

		
		drawingImage = (ImageView) findViewById(R.id.DrawingImageView);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		
		// Same view as drawingImage, so the frame bitmap is what that view shows.
		overlayImage = (ImageView) findViewById(R.id.DrawingImageView);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int screenWidth = metrics.widthPixels;
		final int screenHeight = metrics.heightPixels;
			
		surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The surface is fixed to the screen's pixel size, which surfaceChanged then passes to
        // getOptimalPreviewSize as its bounds.
        surfaceHolder.setFixedSize(screenWidth, screenHeight);


		// The frame width is the shorter screen side less 40 px, and its height is width/19*9 in
		// integer math. On 1080x1920 that gives a width of 1040; 1040/19 = 54, so the height is
		// 486, centred at offsets 20 and 717.
		int grid_size = (screenHeight > screenWidth ? screenWidth - 40 : screenHeight - 40);

		int grid_width = grid_size;
		int grid_height = grid_width / 19 * 9;
		int grid_vOffset = (screenHeight - grid_height) / 2;
		
		int grid_bottomOffset = grid_vOffset + grid_height;
		int grid_hOffset = (screenWidth - grid_width) / 2;
		int grid_rightOffset = grid_hOffset + grid_width;
		
			
			gridBitmap = Bitmap.createBitmap(screenWidth, screenHeight ,Bitmap.Config.ARGB_8888);			
			Canvas gridCanvas = new Canvas(gridBitmap);
			
			gridPaint = new Paint();			
			gridPaint.setColor(Color.rgb(255,153,51));
			gridPaint.setStrokeWidth(10f);			
			
			// Frame outline
			gridCanvas.drawLine(grid_hOffset, grid_vOffset, grid_rightOffset, grid_vOffset, gridPaint);					
			gridCanvas.drawLine(grid_hOffset, grid_bottomOffset, grid_rightOffset, grid_bottomOffset, gridPaint);				
			gridCanvas.drawLine(grid_hOffset, grid_vOffset, grid_hOffset, grid_bottomOffset, gridPaint);	
			gridCanvas.drawLine(grid_rightOffset, grid_vOffset, grid_rightOffset, grid_bottomOffset, gridPaint);	

			
			// Extra horizontal line a tenth of the frame width above the bottom edge, 104 px in
			// the example above.
			gridCanvas.drawLine(grid_hOffset, (grid_vOffset + grid_height) - grid_size / 10,
					grid_rightOffset, (grid_vOffset + grid_height) - grid_size / 10,
					gridPaint);
			
			overlayImage.setImageBitmap(gridBitmap);
	
	}	
	
    @Override
    public void onResume() {      
        super.onResume();
		// Opens the default camera; surfaceCreated and surfaceChanged rely on this having already
		// run.
		camera = Camera.open();        
    }

    @Override
    public void onPause() {
            // stopPreview runs only when a preview was started, but release runs every time, so
            // the next onResume must reopen the camera.
            if(previewing){
                camera.stopPreview();    
            }       
            camera.release();
            camera = null;
            previewing = false;
            super.onPause();
    }

    
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder){   
                try {               
                        // Errors are logged and shown in a toast rather than ending the activity.
                        camera.setPreviewDisplay(surfaceHolder);
                } catch (Throwable t) {
                        Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);
                        Toast.makeText(system_check_picture.this, t.getMessage(), Toast.LENGTH_LONG).show();
                } 
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, final int width, int height) {   
                Camera.Parameters parameters = camera.getParameters();
                // When no supported size fits, size is null and the preview is never started, so
                // previewing stays false and takePicture does nothing.
                Camera.Size size = getOptimalPreviewSize(width, height, parameters);

                
                // Orientation is always taken from camera id 0, matching Camera.open() with no
                // argument.
                setCameraDisplayOrientation(0, camera);

                
                if (size != null) {

                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    previewing = true;
                }

        }

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {			
		}       
    };
   
    // Largest supported preview size that fits within the given bounds
    private Camera.Size getOptimalPreviewSize(int w, int h, Camera.Parameters parameters){
        // Keeps the largest area among sizes that fit within w by h; minArea holds the area of the
        // current best. Returns null when every size is too big.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        Camera.Size optimalSize = null;
        int minArea = Integer.MAX_VALUE;
       
        for (Camera.Size size : sizes) {
                if (size.width <= w && size.height <= h) {
                        if (optimalSize == null || (size.width * size.height) > minArea) {
                                optimalSize = size;
                                minArea = size.width * size.height;
                        }
                }
        }
        return optimalSize;
    }
   
    @SuppressLint("NewApi")
	public void setCameraDisplayOrientation(int cameraId, Camera camera) { 
    
       Display display =
           ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
           .getDefaultDisplay();

       // Turns the display rotation into degrees and combines it with the sensor's mounting angle
       // so the preview appears upright.
       int rotation = display.getRotation();
       int degrees = 0;
       switch (rotation) {
           case Surface.ROTATION_0: degrees = 0; break;
           case Surface.ROTATION_90: degrees = 90; break;
           case Surface.ROTATION_180: degrees = 180; break;
           case Surface.ROTATION_270: degrees = 270; break;
       }
       
      
		Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, info);

		int result;
		
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        // Front camera example: a sensor at 270 with the display at 90 gives (270+90)%360 = 0,
	        // then the mirror step gives (360-0)%360 = 0.
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        // Back camera example: a sensor at 90 with the display at 0 gives (90-0+360)%360 = 90.
	        // Adding 360 keeps the result non-negative.
	        result = (info.orientation - degrees + 360) % 360;	    
	    }

	    
		try {
			camera.setDisplayOrientation(result);
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}	
    
		
	/**
	 * Runs on the worker thread from pictureCallback. data is the JPEG from the camera, which is
	 * decoded and copied to a mutable ARGB_8888 bitmap before saving.
	 */
	public void savePictureData(byte[] data, Camera camera) {
		
		
		photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		savedBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		saveBitmap(savedBitmap);
		
		Intent result = new Intent();		
		result.putExtra("fileName", filePath);		
		// The path extra is sent even on failure, where it is null and paired with
		// RESULT_CANCELED.
		this.setResult(filePath != null ? RESULT_OK : RESULT_CANCELED, result);

		
		savingDialog.dismiss();
		
		finish();
				
	}

	
	public void saveBitmap(Bitmap bitmap) {

		// Photos go to the "Rotate" folder at the root of external storage, named by the fileName
		// extra; an existing folder is reused.
		photoDir = new File(Environment.getExternalStorageDirectory(), "Rotate");
		photoDir.mkdir();
		photoFile = new File(photoDir, fileName);
		
		filePath = photoFile.getAbsolutePath();
		
	    try {
	        FileOutputStream out = new FileOutputStream(photoFile);
	        try {
	            // Writes a JPEG at quality 100. The finally block closes the stream even if
	            // compress or flush throws.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	            out.flush();
	        } finally {
	            out.close();
	        }
	        
			// Reached only when the write succeeded, so a failed file is never scanned.
			scanMediaFile(photoFile.toString());

	    } catch (Exception e) {
	        e.printStackTrace();
	        filePath = null;
	    }
	}

	/**
	 * Connects to the media scanner asynchronously. Once connected it asks for a scan of path, and
	 * on completion it disconnects, after which the file is visible to other apps.
	 */
	public void scanMediaFile(final String path) {

		mediaScanner = new MediaScannerConnection(getApplicationContext(), new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
				mediaScanner.scanFile(path, null);    
				Log.i("msClient obj  in Photo Utility", "connection established");
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				mediaScanner.disconnect();                                                                      
				Log.i("msClient obj in Photo Utility","scan completed");
			}
		});
        mediaScanner.connect();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // A repeat count of 0 means only the first press fires, not key repeats while it is held.
	    // The event still goes to super.
	    if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
	    	takePicture();
	    }
	    return super.onKeyDown(keyCode, event);
	}


	public void doPicture(View view) {
		takePicture();
	}	

	
	public void takePicture() {
		
		Log.e("onBack :", "yes");					
		if (!previewing) {
			return;
		}
		camera.takePicture(null, null, pictureCallback);
		// Cleared right away so a second press before the picture arrives does nothing.
		previewing=false;

	}

	@Override
	public void onClick(View v) {
		
	}
	
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(final byte[] data, final Camera cam) {         
    		// Shown here on the UI thread; savePictureData dismisses it after the save.
    		savingDialog = ProgressDialog.show(system_check_picture.this, "", "Saving Photo");
    		
    		final Thread thread = new Thread() {
		    	public void run() {
		      	
		    		try {		    		
		    			// Waits one second before saving. Interruptions are ignored, and saving
		    			// still happens.
		    			Thread.sleep(1000);
		    		} catch(Exception e) { }
				      		
		    		savePictureData(data, cam);
		    	}
		    };
		    
		    thread.start();        	
        
        }
        
    };

	
}
