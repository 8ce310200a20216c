package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo with the front camera when the "camera_type" extra is "selfie" (the back one
 * otherwise), saves it to a new file from Commons.getOutputMediaFile and returns its path in the
 * "image_path" result extra. Without a usable camera or picture it returns RESULT_CANCELED.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        holder.addCallback(this);
        findViewById(R.id.camera_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                capture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        int facing = "selfie".equals(getIntent().getStringExtra("camera_type"))
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            int id = -1;
            for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    id = i;
                }
            }
            camera = Camera.open(id < 0 ? 0 : id);
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                surfaceCreated(holder);
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, e);
            fail();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    private void capture() {
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    save(data);
                }
            });
        } catch (RuntimeException e) {
            Logger.e(TAG, e);
            fail();
        }
    }

    private void save(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) {
            fail();
            return;
        }
        File photo = Commons.getOutputMediaFile();
        try {
            FileOutputStream out = new FileOutputStream(photo);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
            fail();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image_path", photo.getAbsolutePath()));
        finish();
    }

    private void fail() {
        Toast.makeText(this, R.string.camera_failed, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
