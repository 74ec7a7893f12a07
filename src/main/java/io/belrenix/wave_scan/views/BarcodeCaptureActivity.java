package io.belrenix.wave_scan.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import io.belrenix.wave_scan.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Activity that scans a barcode and returns its raw and Base64-decoded token
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "Barcode-reader";
    private static final String LOG_TAG = "BarcodeCaptureActivity";

    // request code for the camera permission
    private static final int RC_HANDLE_CAMERA_PERM = 2;


    private boolean isProcessing;

    private ZXingScannerView mScannerView;

    /**
     * Creates the scanner view and sets it as the content view.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

    }

    @Override
    public void onPause() {
        super.onPause();

        stopScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestCameraPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopScanner();
    }

    @Override
    public void handleResult(Result rawResult) {
        processBarCode(rawResult.getText());
    }

    /**
     * Requests the camera permission if it is not granted yet,
     * otherwise starts the scanner.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
            return;
        }

        startScanner();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *  @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.AlertDesc_CameraPermissionRequired),
                    Toast.LENGTH_LONG
            ).show();

            finish();
        }
    }

    private void startScanner() {
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera
    }

    private void stopScanner() {
        mScannerView.stopCamera();           // Stop camera
    }

    private void processBarCode(String valueRaw) {

        Log.i("BCA","Found : " + valueRaw);

        if (isProcessing) {
            return;
        }

        stopScanner();

        isProcessing = true;

        String decodedBarcode = null;

        try{
            byte[] data = Base64.decode(valueRaw,Base64.DEFAULT);
            decodedBarcode = new String(data);
        }
        catch(IllegalArgumentException ex){
            ex.printStackTrace();
            Log.e(LOG_TAG,"String is not Base64 encoded : " + valueRaw);
            Toast.makeText(this,"String is not Base64 encoded",Toast.LENGTH_SHORT).show();
        }

        if(decodedBarcode != null){
            Intent data = new Intent();
            data.putExtra(MainActivity.ENCODED_BARCODE_TOKEN, valueRaw);
            data.putExtra(MainActivity.DECODED_BARCODE_TOKEN, decodedBarcode);
            setResult(RESULT_OK,data);
            finish();
        }else {
            isProcessing = false;
            startScanner();
        }
    }
}
