/*
 * Drives the WH-WatermarkPhoto module's takePhoto screen on Robolectric cameras. open() calls
 * takePhoto with OPTIONS, creates the surface, grants permissions and returns the activity that
 * was started. Views are then found by id name and tapped through host.touch at offset zero. The
 * answer to takePhoto is read from the stored call after host.deliverResult. The saved image is
 * checked by querying the media store and sampling its pixels against
 * ShadowStandInCamera.CAMERA_COLOURS[0].
 */
package com.wh.watermarkphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.velrotor.hatom.HostTestBase;

import example.UniHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import standin.ShadowStandInCamera;

public class WatermarkJobsTest extends HostTestBase {

    /**
     * Three options, one of them with show false, which is why content_box is expected to hold 2
     * children.
     */
    private static final String OPTIONS = "{\"markTitle\": \"巡检记录\", \"markTitleIsEdit\": true, "
            + "\"markLogo\": \"logo.jpg\", \"options\": [{\"label\": \"地点:\", \"content\": \"一号楼\", \"show\": true}, "
            + "{\"label\": \"天气:\", \"content\": \"晴\", \"show\": false}, "
            + "{\"label\": \"备注:\", \"content\": \"正常\", \"show\": true}]}";

    /**
     * Keeps the takePhoto call, so a test can read its final answer once the result is delivered.
     */
    private UniHost.Call photo;

    private Activity open() {
        photo = host.call("WH-WatermarkPhoto", "takePhoto", JSON.parseArray("[" + OPTIONS + "]"));
        host.surfaceCreated();
        host.answerPermissions(true);
        return host.startedActivity();
    }

    private View view(String id) {
        return host.startedView(id);
    }

    private void tap(String id) {
        host.touch(view(id), 0, 0);
    }

    private static Camera camera(Activity screen) {
        return (Camera) field(screen, WatermarkPhotoActivity.class, "mCamera");
    }

    @Test
    public void theScreenShowsTheTitleAndTheShownOptions() {
        open();

        assertEquals("巡检记录", ((TextView) view("mark_title_txt")).getText().toString());
        assertEquals(2, ((ViewGroup) view("content_box")).getChildCount());
    }

    @Test
    public void takeRetakeAndUseReturnTheWatermarkedPhoto() {
        Activity screen = open();
        tap("cameraBtn");
        assertEquals(View.VISIBLE, view("usePhotoLayout").getVisibility());
        tap("retakephoto");
        assertEquals(View.VISIBLE, view("takeCameraLayout").getVisibility());
        assertTrue("the preview runs again", shadowOf(camera(screen)).isPreviewing());
        tap("cameraBtn");
        View mark = view("mark_top_view");
        View title = view("mark_title");
        tap("sureBtn");
        tap("sureBtn");
        assertTrue(screen.isFinishing());
        host.deliverResult();

        String imgPath = ((com.alibaba.fastjson.JSONObject) photo.last()).getString("imgPath");
        assertTrue(imgPath.startsWith("content://media/external/images/media/"));
        assertWatermarkedAt(mark, title);
    }

    /** The one saved photo is the camera's colour away from the watermark and not at its title bar. */
    private void assertWatermarkedAt(View mark, View title) {
        // x is the middle of the watermark, and y is the middle of its title bar. awayY samples 2
        // px above the watermark when its top lies more than one watermark height down, otherwise
        // 2 px below its bottom. For a top of 500 and a height of 200 it is 2; for a top of 100 it
        // is 302. Screen coordinates are used directly as bitmap coordinates.
        int x = mark.getLeft() + mark.getWidth() / 2;
        int y = mark.getTop() + title.getHeight() / 2;
        int awayY = mark.getTop() > mark.getHeight() ? 2 : mark.getBottom() + 2;
        try (Cursor cursor = host.activity().getContentResolver().query(
                Uri.parse("content://media/external/images/media"), null, null, null, null)) {
            // Exactly one image may exist in the media store, so a double confirm must not save
            // twice.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            Bitmap saved = BitmapFactory.decodeFile(
                    cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            int photoColour = ShadowStandInCamera.CAMERA_COLOURS[0];
            // Away from the mark, the pixel must be near the camera's colour; on the title bar it
            // must not be.
            assertTrue(near(photoColour, saved.getPixel(x, awayY)));
            assertTrue(!near(photoColour, saved.getPixel(x, y)));
        }
    }

    /**
     * Each channel must be within 24 of the packed RGB value. For example, 0x3366CC against a
     * pixel with red 0x40 differs by 13 in red, which counts as near.
     */
    private static boolean near(int rgb, int pixel) {
        return Math.abs(Color.red(pixel) - (rgb >> 16 & 0xFF)) < 24 && Math.abs(Color.green(pixel) - (rgb >> 8 & 0xFF)) < 24
                && Math.abs(Color.blue(pixel) - (rgb & 0xFF)) < 24;
    }

    @Test
    public void eachCameraPreviewsWithSettingsItSupports() {
        // Camera 0's parameters are edited before the screen opens it: two picture sizes and no
        // flash modes. The camera is then released so the screen can open it.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("picture-size-values", "1600x900,1280x1024");
        parameters.remove("flash-mode-values");
        parameters.remove("flash-mode");
        device.release();

        Activity screen = open();
        assertTrue(shadowOf(camera(screen)).isPreviewing());
        // Of the two sizes offered, 1600x900 must be chosen.
        assertEquals(1600, camera(screen).getParameters().getPictureSize().width);
        assertEquals(900, camera(screen).getParameters().getPictureSize().height);

        // After switching, the other camera must also preview, with EFFECT_NONE.
        tap("cameraSwitch");
        assertTrue(shadowOf(camera(screen)).isPreviewing());
        assertEquals(Camera.Parameters.EFFECT_NONE, camera(screen).getParameters().getColorEffect());
    }

    @Test
    public void thePhotoIsTurnedByItsCamerasAngle() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A back camera at orientation 0 must leave the shown picture landscape, 800 by 600.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        open();
        tap("cameraBtn");

        Bitmap shown = ((BitmapDrawable) ((ImageView) view("pictureIV")).getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());
        assertEquals(600, shown.getHeight());
    }

    @Test
    public void withNoCameraTheShutterTakesNothing() {
        // With no cameras, the shutter must leave the take-photo layout showing.
        host.cameras(0);
        open();
        tap("cameraBtn");

        assertEquals(View.VISIBLE, view("takeCameraLayout").getVisibility());
    }

    @Test
    public void switchCameraChangesOnlyWhenThereAreTwo() {
        open();
        // Switching goes to camera 1 and back to 0. Once only one camera is reported, switching
        // must stay on 0.
        tap("cameraSwitch");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        tap("cameraSwitch");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        host.cameras(1);
        tap("cameraSwitch");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void theDraggedWatermarkStaysOnScreenAndInThePhoto() {
        Activity screen = open();
        View mark = view("mark_top_view");
        // A drag far up and left is clamped to the top-left corner.
        host.touch(mark, -5000, -5000);
        assertEquals(0, mark.getLeft());
        assertEquals(0, mark.getTop());

        // A drag far down and right is clamped to the screen width and to the screen height minus
        // 220.
        host.touch(mark, 5000, 5000);
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width, mark.getRight());
        assertEquals(height - 220, mark.getBottom());

        tap("cameraBtn");
        tap("sureBtn");
        // Taking and confirming the photo must not move the watermark, and the watermark must be
        // drawn at its dragged place.
        assertEquals(height - 220, mark.getBottom());
        assertWatermarkedAt(mark, view("mark_title"));
    }

    @Test
    public void tappingTheWatermarkAsksForTheSettingsPage() {
        open();
        // Tapping the watermark must answer with the settings page path.
        tap("mark_top_view");
        host.deliverResult();

        assertEquals("{\"pagePath\":\"/pages/index/settings\"}", photo.last().toString());
    }

    @Test
    public void cancelAnswersNothing() {
        open();
        // Cancel must deliver no result value at all.
        tap("cancelBtn");
        host.deliverResult();

        assertNull(photo.last());
    }
}
