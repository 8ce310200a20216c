/*
 * Takes a verification photo and queues it for sending. A tap on the button checks the camera
 * permission and then launches either the in-app CameraActivity, when the device has a front
 * camera, or the system capture intent, which writes to a file whose URI is kept in outputFileUri.
 * Both routes return under SELFIE_CAMERA. onActivityResult takes the image path from the result or
 * from outputFileUri, processes the file, sends a KYC message holding the path and a timestamp,
 * shows a thumbnail and ends with an alert that moves to the dashboard. outputFileUri is saved in
 * the instance state so the path survives if the activity is recreated while the camera is open.
 */
package mobi.dallario;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

public class KYCActivity extends AppCompatActivity {
    private static final String TAG = KYCActivity.class.getSimpleName();
    private Button btn_kyc;
    private ImageView imageView_photo;

    private Uri outputFileUri = null;

    /**
     * Request code for the camera permission prompt, separate from the activity request code
     * SELFIE_CAMERA.
     */
    private static final int MY_CAMERA = 1;
    File mediaStorageDir;
    /**
     * This is a field; each successful capture replaces it with a new list holding one
     * path/date pair.
     */
    ArrayList<String> outgoingMsg = new ArrayList<>();
    private static final int SELFIE_CAMERA = 0x2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc);
        Drawable backArrow = getResources().getDrawable(R.drawable.back_arrow);
        backArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());
        btn_kyc = (Button) findViewById(R.id.btn_kyc);
        imageView_photo = (ImageView) findViewById(R.id.photo);
        // Restores the capture target saved in onSaveInstanceState, so a result that comes back
        // after recreation can still find the photo file.
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures are ignored, and outputFileUri keeps its last value.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SELFIE_CAMERA) {
            try {
                String imgPath = null;
                /*
                 * Compressing photo taken by custom Camera
                 */
                if(data != null && data.hasExtra("image_path")){
                    imgPath = data.getStringExtra("image_path");
                } else {
                    // Without an "image_path" extra, the path comes from outputFileUri. That value
                    // is set in takePictureShop before launch, kept across recreation, and is
                    // null if no capture was started.
                    imgPath = outputFileUri.getPath();
                }
                Logger.d(TAG,"imgPath="+imgPath);
                Commons.decodeFile(imgPath,640,480);
                String mDate = Commons.getDateNTimeString(new Date());
                // The message content is a two-entry list, image path first and then the capture
                // date and time string.
                outgoingMsg = new ArrayList<>();
                outgoingMsg.add(imgPath);
                outgoingMsg.add(mDate);
                MessageEntity messageEntity = new MessageEntity();
                messageEntity.type = MsgType.KYC;
                messageEntity.content = outgoingMsg;
                OutgoingMsgProcessor.processOutgoingMessage(this, messageEntity);
                // The preview is drawn at a fixed 150 by 150 pixels without filtering; if the file
                // cannot be decoded, the image view is left unchanged. Any exception in this block
                // is only logged, and no alert is shown.
                Bitmap userProfileImge = BitmapFactory.decodeFile(imgPath);
                if (userProfileImge != null) {
                    imageView_photo.setImageBitmap(Bitmap.createScaledBitmap(userProfileImge, 150, 150, false));
                }
                alert();
            } catch (Exception e) {
                Logger.e(TAG, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the layout for the KYC button. Capture starts only when the camera permission is
     * already held; otherwise this call only raises the request under MY_CAMERA.
     */
    public void onClickImg(View view) {
        Logger.d(TAG, "inside onClick");
        switch (view.getId()) {
            case R.id.btn_kyc:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA);
                } else {
                    takePictureShop();
                }
        }
    }

    private void takePictureShop() {
        int cameraType = getCameraFacing();
        // From API 24 on, the external camera app gets a FileProvider content URI, because file
        // URIs may not be passed to other apps there, while outputFileUri keeps the file URI so
        // the local path can still be read.
        if (Build.VERSION.SDK_INT >= 24) {
            File photoFile = Commons.getOutputMediaFile();
            Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
            this.outputFileUri = Uri.fromFile(photoFile.getAbsoluteFile());
            this.outputFileUri.getPath();
            photoFile.getAbsolutePath();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", cameraType);
            // cameraType is the facing from getCameraFacing. Both routes report under
            // SELFIE_CAMERA, so onActivityResult handles them alike.
            if (cameraType == 1) {
                Intent selfieCamera = new Intent(this, CameraActivity.class);
                selfieCamera.putExtra("camera_type", "selfie");
                startActivityForResult(selfieCamera, SELFIE_CAMERA);
            } else {
                startActivityForResult(takePictureIntent, SELFIE_CAMERA);
            }
        } else {
            this.outputFileUri = Uri.fromFile(Commons.getOutputMediaFile());
            Log.d("outputFileUri", String.valueOf(this.outputFileUri));
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.outputFileUri);
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", cameraType);
            /**
             * Using custom camera for the front camera
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraType == 1) {
                Intent selfieCamera = new Intent(this, CameraActivity.class);
                selfieCamera.putExtra("camera_type", "selfie");
                startActivityForResult(selfieCamera, SELFIE_CAMERA);
            } else {
                startActivityForResult(takePictureIntent, SELFIE_CAMERA);
            }
        }
        // Replaces the VM policy with a builder default that enables no checks. It runs after the
        // capture has been launched.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
    /**
     * Returns CAMERA_FACING_FRONT when a front-facing camera exists, or 0 when there is none or
     * the lookup throws. The value is also sent as the CAMERA_FACING extra.
     */
    private int getCameraFacing() {
        int cameraFacings = 0;
        try {
            int cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(camIdx, camInfo);
                // Stops at the first front camera. If only back cameras exist, the result stays 0,
                // the same value as CAMERA_FACING_BACK.
                if (Camera.CameraInfo.CAMERA_FACING_FRONT == camInfo.facing) {
                    cameraFacings = camInfo.facing;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraFacings;
    }
    /**
     * A non-cancelable alert that cannot be dismissed by an outside tap, so OK is the only way on.
     * OK opens the dashboard and finishes this activity, so Back does not return to the capture
     * screen.
     */
    void alert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle("Alert");
        alertDialog.setMessage("Thanks for capture Image photo we will proceed later");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(KYCActivity.this, DirectCustomDashboardActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
        alertDialog.show();

    }
}
