package mobi.dallario;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 * Takes one photo silently when an SoS is raised: the front camera (else the first) previews
 * into an off-screen texture, so nothing is shown. The photo is saved in Constants.IMG_PATH and
 * reported as an SoS message with its path (negative id, as file reports have), or, started for a
 * photo command (extras msgType, entityId), as that command's reply. Without a camera, its
 * permission or a picture, it just finishes.
 */
public class CameraDummyActivity extends Activity {
    private static final String TAG = "CameraDummyActivity";
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 0 || Camera.getNumberOfCameras() == 0) {
            finish();
            return;
        }
        try {
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    id = i;
            }
            camera = Camera.open(id);
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    save(data);
                    done();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "no photo: " + e);
            done();
        }
    }

    private void save(byte[] data) {
        if (data == null || data.length == 0)
            return;
        try {
            File dir = new File(Constants.IMG_PATH);
            dir.mkdirs();
            File photo = new File(dir, "SOS_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
            FileOutputStream out = new FileOutputStream(photo);
            out.write(data);
            out.close();
            ArrayList<String> content = new ArrayList<>();
            content.add(photo.getAbsolutePath());
            content.add(Commons.getDateNTimeString(new Date()));
            String command = getIntent().getStringExtra("msgType");
            OutgoingMsgProcessor.processOutgoingMessage(this, command == null
                    ? new MessageEntity(MsgType.SOS_DISTRESS, content, null, SelectQueries.getMinMsgId(this))
                    : new MessageEntity(MsgType.getEnumFromValue(command), content, null, getIntent().getLongExtra("entityId", 0)));
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    private void done() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        finish();
    }
}
