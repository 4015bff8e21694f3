/*
 * Runs a back-camera preview with a barcode detector and finishes with the first code seen.
 * onCreate builds the detector and the CameraSource, and asks for the camera permission when it is
 * missing. The camera starts only in demarrer, once the surface exists and the permission is
 * granted, so either surfaceCreated or the permission answer can trigger it. Detections arrive off
 * the UI thread and go to codeDetecte, whose termine_ flag lets only the first one set the result.
 * Destroying the surface stops the camera, and onDestroy releases it.
 */
package com.ixrira.collectmydatasmartphone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ixrira.collectmydatasmartphone_gui.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Camera preview that reads the first barcode seen and returns it as the "Barcode" extra with
 * CommonStatusCodes.SUCCESS. Extras: AutoFocus, UseFlash (torch).
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Request code that onRequestPermissionsResult uses to recognise its own camera request.
     */
    private static final int RC_CAMERA = 2;

    private CameraSource cameraSource_;
    private SurfaceView preview_;
    private boolean useFlash_;
    /**
     * Set and cleared by the surface callbacks; demarrer checks it because CameraSource.start
     * needs a live holder.
     */
    private boolean surfaceCreee_ = false;
    /**
     * Read and written only inside the UI-thread runnable of codeDetecte.
     */
    private boolean termine_ = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        preview_ = (SurfaceView) findViewById(R.id.barcodePreview);
        preview_.getHolder().addCallback(this);

        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        useFlash_ = getIntent().getBooleanExtra("UseFlash", false);

        // No barcode format is restricted here, so the builder's defaults apply.
        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> codes = detections.getDetectedItems();
                // Only the first item of a frame is used; a frame with several codes reports just
                // one of them.
                if (codes.size() > 0)
                    codeDetecte(codes.valueAt(0));
            }
        });

        // The preview size and frame rate are requests; CameraSource picks the closest the camera
        // supports.
        CameraSource.Builder builder = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);
        // Continuous picture focus is set only when the caller passed AutoFocus true.
        if (autoFocus)
            builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        cameraSource_ = builder.build();

        // When the permission is already held nothing is asked here, and surfaceCreated starts the
        // camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA);
    }

    /**
     * Called on the detector thread; the result is returned once, on the UI thread.
     */
    private void codeDetecte(final Barcode barcode) {
        // The detector can report further frames before finish takes effect; termine_ makes those
        // later runs return at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (termine_)
                    return;
                termine_ = true;
                Intent data = new Intent();
                data.putExtra("Barcode", barcode);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }

    /**
     * Both conditions must hold, in whichever order they arrive. If either is missing the call
     * does nothing, and the other event calls it again.
     */
    private void demarrer() {
        if (!surfaceCreee_ || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            cameraSource_.start(preview_.getHolder());
            if (useFlash_)
                allumerFlash();
        } catch (IOException e) {
            // A start failure is only logged; the activity stays open on a blank preview.
            Log.e("barcode", "Démarrage de la caméra impossible", e);
        }
    }

    /**
     * CameraSource has no flash setting: the torch is set on its Camera, found by type.
     */
    private void allumerFlash() {
        // Scans every declared field and uses any of type Camera. That field is only filled once
        // start has run, which is why this is called after start.
        for (Field champ : CameraSource.class.getDeclaredFields()) {
            if (champ.getType() != Camera.class)
                continue;
            try {
                champ.setAccessible(true);
                Camera camera = (Camera) champ.get(cameraSource_);
                // A null camera ends the whole scan, not just this field.
                if (camera == null)
                    return;
                Camera.Parameters parametres = camera.getParameters();
                List<String> modes = parametres.getSupportedFlashModes();
                // A device without flash returns null or lacks the torch mode; the parameters are
                // then left as they are.
                if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parametres.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parametres);
                }
            } catch (Exception e) {
                Log.e("barcode", "Flash indisponible", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_CAMERA)
            return;
        // A refusal, or the empty answer of an interrupted request, closes the activity without a
        // result, so the caller receives RESULT_CANCELED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            demarrer();
        else
            finish();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceCreee_ = true;
        demarrer();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceCreee_ = false;
        // Stops only the preview. The CameraSource is kept until onDestroy, so a new surface can
        // restart it through demarrer.
        cameraSource_.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource_.release();
    }
}
