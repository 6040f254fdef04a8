/*
 * Exercises the player plug-in's capture features through the host: screenshots, raw and converted
 * recording, audio switching, digital zoom, fish-eye correction and saving files to the media
 * store albums. Most tests start a sample stream with playing, call plug-in methods by name, and
 * check the returned values against files written to the temporary folder. Other tests check the
 * play library's state read through playerPort. Recording checks rely on isRunOfFrames, which
 * compares the recorded bytes against the source sample file.
 */
package com.velrotor.hatom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import example.SampleStreams;

import org.MediaPlayer.PlayM4.Player;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import standin.MediaStoreProvider;

public class CaptureJobsTest extends HostTestBase {

    /**
     * file: URL of the stream started by playing; isRunOfFrames reads it back, so playing must run
     * before that check.
     */
    private String url;

    private void playing(int width, int height) throws Exception {
        // 200 frames 40 ms apart make a stream of 8000 ms, longer than any wait in these tests.
        url = stream(200, 40, width, height);
        play(url, new JSONObject());
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static JSONObject rect(int left, int top, int right, int bottom) {
        JSONObject rect = new JSONObject();
        rect.put("left", left);
        rect.put("top", top);
        rect.put("right", right);
        rect.put("bottom", bottom);
        return rect;
    }

    /** True when the bytes are whole frames of the stream, one after another as it sent them. */
    private boolean isRunOfFrames(byte[] bytes, int offset) throws Exception {
        // Re-reads the sample file behind the url that playing stored.
        byte[] source = Files.readAllBytes(new File(URI.create(url)).toPath());
        int at = -1;
        // Searches the source for the recorded bytes after offset, starting past the first 40
        // source bytes and stopping at the first match.
        for (int i = 40; i + bytes.length - offset <= source.length && at < 0; i++) {
            if (Arrays.equals(source, i, i + bytes.length - offset, bytes, offset, bytes.length)) {
                at = i;
            }
        }
        int end = offset;
        // Walks frame by frame. Each frame has a 12-byte head whose bytes 8 to 11 hold a
        // big-endian payload length (the ByteBuffer default), so a frame with length 100 moves end
        // forward by 112.
        while (end + 12 <= bytes.length) {
            end += 12 + ByteBuffer.wrap(bytes, end + 8, 4).getInt();
        }
        // True only if a match exists, some bytes follow the offset, and the frame lengths add up
        // exactly to the data length.
        return at >= 0 && bytes.length > offset && end == bytes.length;
    }

    @Test
    public void screenshotSavesThePictureOnScreen() throws Exception {
        // Before any stream plays, screenshot must report false.
        assertEquals(false, call(PLAYER, "screenshot", path("early.jpg")).last());
        playing(96, 64);

        assertEquals(true, call(PLAYER, "screenshot", path("shot.jpg")).last());
        Bitmap shot = BitmapFactory.decodeFile(path("shot.jpg"));
        // The saved picture keeps the stream's full 96 by 64 size.
        assertEquals(96, shot.getWidth());
        assertEquals(64, shot.getHeight());
    }

    @Test
    public void screenshot2WritesThePictureAndItsThumbnail() throws Exception {
        playing(96, 64);

        assertEquals(0, call(PLAYER, "screenshot2", path("p.jpg"), path("t.jpg")).last());
        assertEquals(96, BitmapFactory.decodeFile(path("p.jpg")).getWidth());
        // The thumbnail is expected to be 88 pixels wide, narrower than the 96-pixel picture.
        assertEquals(88, BitmapFactory.decodeFile(path("t.jpg")).getWidth());
    }

    @Test
    public void recordingWritesTheFramesStreamedMeanwhile() throws Exception {
        playing(64, 48);
        // Frames received during the 400 ms wait go to the file, so it holds at least one frame
        // for the check.
        assertEquals(0, call(PLAYER, "startRecord", path("raw.hik")).last());
        host.waitFor(400);
        assertEquals(0, call(PLAYER, "stopRecord").last());
        // The raw recording holds only frames with no header, hence offset 0.
        assertTrue(isRunOfFrames(Files.readAllBytes(new File(path("raw.hik")).toPath()), 0));

        assertEquals(0, call(PLAYER, "startRecordAndConvert", path("converted.mp4")).last());
        host.waitFor(400);
        assertEquals(0, call(PLAYER, "stopRecord").last());
        byte[] converted = Files.readAllBytes(new File(path("converted.mp4")).toPath());
        // The converted output starts with the 40-byte header for a 64 by 48 stream and then holds
        // frames, hence offset 40.
        assertArrayEquals(SampleStreams.header(64, 48), Arrays.copyOf(converted, 40));
        assertTrue(isRunOfFrames(converted, 40));
    }

    @Test
    public void audioIsSwitchedOnlyWhilePlaying() throws Exception {
        // Before playing, enableAudio reports -1; during playback switching off and on both give
        // 0.
        assertEquals(-1, call(PLAYER, "enableAudio", true).last());
        playing(64, 48);

        assertEquals(0, call(PLAYER, "enableAudio", false).last());
        assertEquals(0, call(PLAYER, "enableAudio", true).last());
    }

    @Test
    public void digitalZoomSetsTheRegionFromTheRectsAndThePicture() throws Exception {
        playing(160, 120);

        // With a 320 by 240 view rect and its centre part as the zoom rect on a 160 by 120
        // picture, the port's display region is expected to be (80, 60, 400, 300).
        assertEquals(0, call(PLAYER, "openDigitalZoom", rect(0, 0, 320, 240), rect(80, 60, 240, 180)).last());
        Player.MPRect region = Player.getInstance().getDisplayRegion(playerPort(), 0);
        assertArrayEquals(new int[]{80, 60, 400, 300}, new int[]{region.left, region.top, region.right, region.bottom});

        assertEquals(0, call(PLAYER, "closeDigitalZoom").last());
        // Closing the zoom is expected to leave the port with no display region.
        assertNull(Player.getInstance().getDisplayRegion(playerPort(), 0));
    }

    private Player.FISHEYE_PARAM fishEyeParam() {
        // Allocates the nested PTZ and cycle parts so getParamFEC has objects to fill before the
        // port's correction parameters are read back.
        Player.FISHEYE_PARAM param = new Player.FISHEYE_PARAM();
        param.ptzParam = new Player.PTZ_PARAM();
        param.cycleParam = new Player.CYCLE_PARAM();
        assertTrue(Player.getInstance().getParamFEC(playerPort(), 2, param));
        return param;
    }

    @Test
    public void fishEyeCorrectsPtz180And360() throws Exception {
        playing(64, 48);
        // Choosing a mode is refused with -1 until fish-eye is enabled.
        assertEquals(-1, call(PLAYER, "setFishEyeMode", 0, 1).last());
        assertEquals(0, call(PLAYER, "setFishEyeEnable", true).last());

        assertEquals(0, call(PLAYER, "setFishEyeMode", 0, 1).last());
        call(PLAYER, "setOriginalFECParam", 100, 100, 400, 300);
        // Zooming in by 2 at the centre of the 400 by 300 view is expected to give zoom 2 and a
        // PTZ x position of 0.49.
        call(PLAYER, "handleFishEyeCorrect", true, 2.0, 0, 200, 150);
        assertEquals(2f, fishEyeParam().zoom, 0f);
        assertEquals(0.49f, fishEyeParam().ptzParam.ptzPositionX, 1e-6f);

        assertEquals(0, call(PLAYER, "setFishEyeMode", 1, 1).last());
        call(PLAYER, "setOriginalFECParam", 100, 100, 400, 300);
        call(PLAYER, "handleFishEyeCorrect", false, 0, 0, 370, 100);
        // In mode 1, a drag from x 100 to 370 gives a wide-scan offset of 121.5, and a drag far to
        // the right is held at 180.
        assertEquals(121.5f, fishEyeParam().wideScanOffset, 1e-3f);
        call(PLAYER, "handleFishEyeCorrect", false, 0, 0, 1000, 100);
        assertEquals(180f, fishEyeParam().wideScanOffset, 0f);

        assertEquals(0, call(PLAYER, "setFishEyeMode", 2, 1).last());
        call(PLAYER, "setOriginalFECParam", 100, 100, 400, 300);
        call(PLAYER, "handleFishEyeCorrect", false, 0, 0, 0, 100);
        // In mode 2, a drag to x 0 gives an offset of 360.
        assertEquals(360f, fishEyeParam().wideScanOffset, 0f);

        assertEquals(0, call(PLAYER, "setFishEyeEnable", false).last());
        // Disabling fish-eye is expected to set the picture window on the port again.
        assertNotNull("the picture is back on the player's surface", Player.getInstance().getVideoWindow(playerPort()));
    }

    private File savedCopy(String collection) {
        Uri uri = Uri.parse("content://media/external_primary/" + collection + "/media");
        // Takes the newest entry of the collection, expects it to be no longer pending, and
        // returns the file that its DATA column names.
        try (Cursor cursor = host.activity().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToLast());
            assertEquals(0, cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            return new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        }
    }

    /** A media store that can take no entry, as when its storage is unavailable. */
    public static class UnavailableMediaStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null from insert is what the save code receives when no entry can be created.
            return null;
        }
    }

    @Test
    public void aFailedAlbumSaveLeavesNoEntry() throws Exception {
        // Saving files that do not exist must add no entry to either collection.
        call(PLAYER, "saveImageToAlbum", path("missing.jpg"));
        call(PLAYER, "saveVideoToAlbum", path("missing.mp4"));
        for (String collection : new String[]{"images", "video"}) {
            Uri uri = Uri.parse("content://media/external_primary/" + collection + "/media");
            try (Cursor cursor = host.activity().getContentResolver().query(uri, null, null, null, null)) {
                assertEquals(0, cursor.getCount());
            }
        }

        // Swaps in a media store whose insert always returns null; saving must then fail without
        // an exception in the printed host output.
        Robolectric.setupContentProvider(UnavailableMediaStore.class, "media");
        File picture = new File(path("pic.jpg"));
        Files.write(picture.toPath(), SampleStreams.jpeg(32, 24, 0x336699));
        call(PLAYER, "saveImageToAlbum", picture.getPath());
        call(PLAYER, "saveVideoToAlbum", picture.getPath());
        assertTrue(printed.toString(), !printed.toString().contains("EXCEPTION"));
    }

    @Test
    public void savesToTheAlbumCopyTheFiles() throws Exception {
        File picture = new File(path("pic.jpg"));
        Files.write(picture.toPath(), SampleStreams.jpeg(32, 24, 0x336699));
        // A 3-frame sample stream file serves as the video to save.
        File video = new File(URI.create(stream(3, 40, 32, 24)));

        call(PLAYER, "saveImageToAlbum", picture.getPath());
        call(PLAYER, "saveVideoToAlbum", video.getPath());

        // Album copies must match the original files byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(savedCopy("images").toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(savedCopy("video").toPath()));
    }
}
