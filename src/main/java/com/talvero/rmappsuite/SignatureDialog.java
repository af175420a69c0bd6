/*
 * Title-less dialog around a system_control_signature pad. Clear wipes the pad and Cancel
 * dismisses with no callback. Done renders the pad through captureSignature, hands the bitmap to
 * the SignatureListener and dismisses, so setListener must be called before Done is pressed.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class SignatureDialog extends Dialog implements
		android.view.View.OnClickListener {

    SignatureListener listener;
    public void setListener(SignatureListener listener) {
        this.listener = listener;
    }

	public Activity activity;

	public SignatureDialog(Activity mactivity) {
		super(mactivity);
		activity = mactivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.system_dialog_signature);

        Button btnSigClear = (Button) findViewById(R.id.btnClearSig);
        btnSigClear.setOnClickListener(this);
        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Looked up on each click; only the Clear and Done branches use it.
		system_control_signature sigCust = (system_control_signature) findViewById(R.id.sigCust);
		switch (v.getId()) {
		case R.id.btnCancel:
			this.dismiss();
			break;
		case R.id.btnClearSig:
			sigCust.clear();
			break;
		case R.id.btnDone:
			listener.onSignatureCaptured(captureSignature(sigCust));
			this.dismiss();
			break;
		default:
			break;
		}

	}

    /**
     * Sized to the pad's current width and height, so the pad must already be laid out; a zero
     * size makes createBitmap throw IllegalArgumentException. The background is painted first, or
     * plain white when there is none, and the pad's own drawing goes on top, so the strokes sit
     * over an opaque backing.
     */
    public static Bitmap captureSignature(system_control_signature sigPad) {
        Bitmap sigBitmap = Bitmap.createBitmap(sigPad.getWidth(),
                sigPad.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas sigCanvas = new Canvas(sigBitmap);
        Drawable sigBkg = sigPad.getBackground();
        if (sigBkg != null)
            sigBkg.draw(sigCanvas);
        else // Some white paint onto the canvas
            sigCanvas.drawColor(Color.WHITE);

        sigPad.draw(sigCanvas);
        return sigBitmap;
    }

    public interface SignatureListener {
        void onSignatureCaptured(Bitmap signature);
    }
}
