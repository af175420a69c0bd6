/*
 * Full-screen viewer for the image files whose paths arrive in the launching intent's "files"
 * list. onCreate decodes every file up front into the bitmaps list, then showImage(0) reveals the
 * ImageSwitcher with the first picture. The switcher's touch listener feeds a GestureDetector
 * whose GestureListener moves the shared position field and calls showImage again. Any error while
 * loading ends in a toast rather than closing the screen.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class HorizontalImageViewer extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {


    ArrayList<String> files;
    private ArrayList<Bitmap> bitmaps;
    /**
     * Index of the shown bitmap; stays -1 until showImage runs, and the gesture code reads and
     * writes it directly.
     */
    private int position = -1;
    private GestureDetector gestureDetector;
    View.OnTouchListener touchListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.horizontal_image_viewer);

        bitmaps = new ArrayList();
        gestureDetector = new GestureDetector(HorizontalImageViewer.this, new GestureListener());
        // Touches on the switcher go to the gesture detector so that flings reach GestureListener.
        touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        ImageSwitcher switcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);

        switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        // Hidden until showImage has a bitmap to put in it.
        switcher.setVisibility(View.GONE);
        switcher.setFactory(this);
        switcher.setOnClickListener(this);
        switcher.setOnTouchListener(touchListener);

        try {
        	files =  this.getIntent().getStringArrayListExtra("files");
        	// If the intent has no "files" extra, files is null and size() throws, which the
        	// Exception catch below turns into a toast.
        	for (int i = 0; i<files.size(); i++) { 
        		File imgFile = new  File(files.get(i));

        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Read only the size first, then decode at the largest power-of-two reduction that
        	// still covers the screen, so each bitmap stays near display size.
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        	int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels,
        	        getResources().getDisplayMetrics().heightPixels);
        	options.inSampleSize = 1;
        	// Example: a 4000x3000 photo on a 1080x1920 screen gives maxSide 1920; 4000/2 = 2000
        	// is still at least 1920, so inSampleSize becomes 2, while 4000/4 = 1000 is not, so
        	// the loop stops and the photo decodes at 2000x1500.
        	while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
        	    options.inSampleSize *= 2;
        	}
        	options.inJustDecodeBounds = false;
        	Bitmap bitmap=
        	        BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
        	                options);
             
            bitmaps.add(bitmap);
        	}
            // With an empty list, get(0) in showImage throws and the catch shows a toast instead.
            showImage(0);
        } catch (Exception e) {
        	ToastUtils.showToast(HorizontalImageViewer.this, "There was an error: " + e.getMessage());
        } catch (OutOfMemoryError e) {
        	ToastUtils.showToast(HorizontalImageViewer.this, "There was an error: " + e.getMessage());
        }
    }

    private void showImage(int position) {
        this.position = position;

        Bitmap res = bitmaps.get(position);

        ImageSwitcher switcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
        switcher.setVisibility(View.VISIBLE);
        switcher.setImageDrawable(new BitmapDrawable(getResources(), res));
        System.gc();
        Button btnClosePreview = (Button) findViewById(R.id.btnClosePreview);
        btnClosePreview.setVisibility(View.VISIBLE);

        // The label counts from 1, so index 0 of 5 reads "Picture: 1 of 5".
        int x = position + 1;

        TextView txtNofM = (TextView) findViewById(R.id.txtNofM);
        txtNofM.setText("Picture: " + String.valueOf(x) + " of " + String.valueOf(this.bitmaps.size()));
        txtNofM.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the ImageSwitcher after setFactory to build each child view it flips between: a
     * black, fit-centred image view filling the frame.
     */
    public View makeView() {
        ImageView imagemImageView = new ImageView(this);

        imagemImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imagemImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        imagemImageView.setBackgroundColor(Color.BLACK);

        return imagemImageView;
    }

    public void onClick(View v) {
    }


    public void CloseImagePreview(View view) {

        finish();
    }

    // Swiping left shows the next picture, swiping right the previous one.
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
        	try 
        	{
	            float minDistance = 120.0F;
	            float minVelocity = 200.0F;
	
	            // A fling that drifts more than 250 pixels vertically is ignored.
	            if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
	                return false;
	            }
	
	            // A start point more than 120 pixels right of the end point with enough horizontal
	            // speed is a swipe to the left, which advances; past the last bitmap the index is
	            // clamped to size - 1.
	            if ((e1.getX() - e2.getX() > minDistance) && (Math.abs(velocityX) > minVelocity)) {
	                HorizontalImageViewer.this.position = (1 + HorizontalImageViewer.this.position);
	
	                if (HorizontalImageViewer.this.position >= bitmaps.size()) {
	                    HorizontalImageViewer.this.position = (-1 + bitmaps.size());
	                }
	                showImage(HorizontalImageViewer.this.position);
	            } else {
	                // Otherwise only a swipe to the right with the same distance and speed limits
	                // goes back; anything else is not handled.
	                if ((e2.getX() - e1.getX() <= minDistance) || (Math.abs(velocityX) <= minVelocity)) {
	                    return false;
	                }
	
	                HorizontalImageViewer.this.position = (-1 + HorizontalImageViewer.this.position);
	                // Stepping back from 0 gives -1, which is raised to 0, so the first picture
	                // stays shown.
	                if (HorizontalImageViewer.this.position <= 0) {
	                    HorizontalImageViewer.this.position = 0;
	                }
	                showImage(HorizontalImageViewer.this.position);
	            }
        	}
        	catch (Exception e) {}

            return false;
        }
    }
}
