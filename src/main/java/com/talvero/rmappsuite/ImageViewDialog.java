/*
 * A title-less dialog that shows one bitmap and closes when its Done button is pressed. Callers
 * show it so onCreate inflates the layout, then pass the bitmap to showImage.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class ImageViewDialog extends Dialog implements
		android.view.View.OnClickListener {



	ImageViewListener listener;
    public void setListener(ImageViewListener listener) {
        this.listener = listener;
    }

	public Activity activity;

	public ImageViewDialog(Activity mactivity) {
		super(mactivity);
		activity = mactivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window has already been
        // built with a title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_dialog_viewimage);
        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnDone:
			this.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * When the image view isn't found, for example before the layout is inflated, the call does
	 * nothing.
	 */
	public void showImage(Bitmap image) {
		ImageView imgView = (ImageView) findViewById(R.id.imgView);
		if (imgView != null) {
			imgView.setImageBitmap(image);
		}

	}
 public interface ImageViewListener {}
}
