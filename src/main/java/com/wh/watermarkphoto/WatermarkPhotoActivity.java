/*
 * Runs a full-screen camera screen that previews on a SurfaceView, captures a JPEG, shows it
 * rotated in an ImageView, and on confirmation draws the watermark view onto the photo, saves it
 * to the gallery and finishes with the saved path. The watermark settings arrive as the serialized
 * "options" extra and are passed to the watermark view. Results with codes 3 and 8 rebuild that
 * model's title and options. The camera opens when the surface is created, after permissions are
 * checked or granted through request code 1, and is released when the surface is destroyed or the
 * camera is switched. The picture callback sets capturedBitmap and filePath, which the save step
 * reads once, guarded by isSaveCurrentPhoto.
 */
package com.wh.watermarkphoto;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the SurfaceHolder callback registered in initView and as the click listener for every
 * button and the watermark view, so camera lifecycle and user actions all come through this class.
 */
public class WatermarkPhotoActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener {

    public enum WaterMarkContentListType {
        MarkTitleName,
        MarkContent,
        MarkArea,
        MarkTime,
        MarkWeather,
        MarkLocation,
    }


    // 系统相机类
    private Camera mCamera;
    private static final String TAG = "WatermarkPhotoActivity";
    private SurfaceView mSv;
    private SurfaceHolder mSurfaceHolder;

    private ImageView markTopImg; // 水印
    private int markLeft, markTop, markRight, markBottom;
    private List<MarkOptionModel> markList;
    /**
     * Filled by realStartCamera for the camera it opens; the picture callback reads its facing to
     * choose how to rotate the capture.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Index passed to Camera.open; switchCamera toggles it between 0 and 1, and only id 0 gets the
     * auto flash mode.
     */
    int cameraId = 0;
    private LinearLayout usePhotoLayout;
    private LinearLayout takeCameraLayout;
    private Button retakeBtn;
    private Button usePhotoBtn;
    private Button cameraBtn;
    private Button cancelBtn;
    private Button cameraSwitchBtn;

    private String pagePath;

    public MarkParamsModel markParamsModel;

    String str_url = "http://route.showapi.com/9-2";

    /**
     * Overlay shown over preview and photo; its current left and top become the watermark position
     * in saveWatermarkPhotos, and tapping it leaves for the settings page.
     */
    private WatermarkTopView watermarkTopView;

    private ImageView pictureIv;

    public boolean hasTakePhoto = false;

    private LinearLayout pictureLinear;
    private  Bitmap bitmap;

    /**
     * Rotated capture from the last picture callback; saveWatermarkPhotos returns early while it
     * is null.
     */
    private  Bitmap capturedBitmap;

    /**
     * Path of the interim JPEG written below Android Q, deleted once the watermarked copy is
     * saved.
     */
    private String filePath;

    /**
     * Set by the first save so repeated taps on the confirm button cannot save twice; onCreate
     * starts it as false.
     */
    private Boolean isSaveCurrentPhoto = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features and flags are set before setContentView, as Android requires for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //设置无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    //全屏
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_watermark_photo);

        Intent intent = getIntent();
        // Read before initView, which hands it to the watermark view; onActivityResult later
        // rewrites its title and options in place.
        markParamsModel = (MarkParamsModel) intent.getSerializableExtra("options");

        initView();
        this.isSaveCurrentPhoto = false;
    }

    private void initView() {
        cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        cameraBtn = findViewById(R.id.cameraBtn);
        cameraBtn.setOnClickListener(this);

        cameraSwitchBtn = findViewById(R.id.cameraSwitch);
        cameraSwitchBtn.setOnClickListener(this);

        retakeBtn = findViewById(R.id.retakephoto);
        retakeBtn.setOnClickListener(this);

        usePhotoBtn = findViewById(R.id.sureBtn);
        usePhotoBtn.setOnClickListener(this);

        usePhotoLayout = findViewById(R.id.usePhotoLayout);
        usePhotoLayout.setVisibility(View.GONE);

        takeCameraLayout = findViewById(R.id.takeCameraLayout);
        takeCameraLayout.setVisibility(View.VISIBLE);

        pictureIv = findViewById(R.id.pictureIV);
        mSv = findViewById(R.id.cameraSV);

        mSv.setFocusable(true);
        mSurfaceHolder = mSv.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // Registering this callback is what starts the camera: surfaceCreated opens it once the
        // surface exists, and surfaceDestroyed releases it.
        mSurfaceHolder.addCallback(this);

        // Puts the screen in preview mode: SurfaceView and capture controls visible, confirm
        // controls and captured picture hidden.
        hiddenPreviewView();

        watermarkTopView = findViewById(R.id.mark_top_view);
        watermarkTopView.setOnClickListener(this);
        watermarkTopView.setMarkParams(markParamsModel);

        int screenRealHeight = ScreenUtils.getScreenRealHeight(WatermarkPhotoActivity.this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the watermark 10 px from the left and 1000 px above the bottom of the real
        // screen, e.g. a 2340 px tall screen gives a top margin of 1340; a screen shorter than
        // 1000 px gives a negative margin.
        layoutParams.setMargins(10, screenRealHeight - 1000, 0, 0);
        watermarkTopView.setLayoutParams(layoutParams);
    }


    /**
     * Builds the list with the title first as code -1, then each option from the model with its
     * code overwritten by its index 0, 1, 2 and so on; this title-first order is the one
     * onActivityResult expects when it splits entry 0 off as the title.
     */
    private List<MarkOptionModel> initMarkListData () {
        List<MarkOptionModel> list = new ArrayList<>();
        MarkOptionModel model = new MarkOptionModel();
        model.setLabel("名称");
        model.setContent(markParamsModel.getMarkTitle());
        model.setEditTitle(markParamsModel.getMarkTitleIsEdit());
        model.setCode(-1);
        list.add(model);

        List <MarkOptionModel> optionModels = markParamsModel.getOptions();

        for (int i=0; i<optionModels.size(); i++) {
            MarkOptionModel option = optionModels.get(i);
            option.setCode(i);
            list.add(option);
        }

        return  list;
    }

    // 界面显示时执行
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        releaseCamera();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Request code 1 matches startCamera's request; grantResults are not inspected, so
        // realStartCamera runs either way and any failure to open is caught there.
        if (requestCode == 1) {
            realStartCamera();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Entry 0 of "markList" replaces the title and the rest become the options in order, e.g.
        // [title, A, B] gives title from entry 0 and options [A, B]; the watermark view is then
        // refreshed with the updated model.
        if (resultCode == 3){
            Bundle bundle = data.getExtras();
            List<MarkOptionModel> markItemList = (List<MarkOptionModel>) bundle.getSerializable("markList");
            // 将markItemList重新赋值到markParamsModel里
            List<MarkOptionModel> optionModels = new ArrayList<>();

            for (int i=0; i<markItemList.size(); i++) {
                MarkOptionModel model =  markItemList.get(i);

                if (i == 0) {
                  markParamsModel.setMarkTitle(model.getContent());
                } else {
                    optionModels.add(model);
                }
            }
            markParamsModel.setOptions(optionModels);

            watermarkTopView.setMarkParams(markParamsModel);

        } else if (resultCode == 8) {
            // Result code 8 is handled exactly like code 3.
            Bundle bundle = data.getExtras();
            List<MarkOptionModel> markItemList = (List<MarkOptionModel>) bundle.getSerializable("markList");
            // 将markItemList重新赋值到markParamsModel里
            List<MarkOptionModel> optionModels = new ArrayList<>();

            for (int i=0; i<markItemList.size(); i++) {
                MarkOptionModel model =  markItemList.get(i);

                if (i == 0) {
                  markParamsModel.setMarkTitle(model.getContent());
                } else {
                    optionModels.add(model);
                }
            }
            markParamsModel.setOptions(optionModels);

            watermarkTopView.setMarkParams(markParamsModel);
        }


        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 检查权限
     */
    private boolean checkPermission() {
        // All four permissions must be granted; if any one is missing, startCamera requests all
        // four again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void startCamera() {

        boolean hasPermission = checkPermission();


        if (hasPermission) {
            realStartCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        }
    }

    private void realStartCamera() {
        // 系统相机类
        try {

            mCamera = Camera.open(cameraId);

            // Writes into the shared cameraInfo field, so the capture callback later sees the
            // facing of the camera opened here.
            Camera.getCameraInfo(cameraId, cameraInfo);

            Camera.Parameters cameraParameters = mCamera.getParameters();

            cameraParameters.setPictureFormat(ImageFormat.JPEG);// 设置图片格式

            cameraParameters.setJpegQuality(100);// 设置照片质量

            List<String> colorEffects = cameraParameters.getSupportedColorEffects();
            Iterator<String> colorItor = colorEffects.iterator();

            // A camera with colour effects takes the photo with none, so it is not tinted.
            while (colorItor.hasNext()) {
                String currColor = colorItor.next();
                // EFFECT_NONE is set only when solarize appears in the supported list; otherwise
                // the effect stays at the camera's default.
                if (currColor.equals(Camera.Parameters.EFFECT_SOLARIZE)) {
                    cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
                    break;
                }
            }

            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            //自动聚焦
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                //设置持续对焦
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Flash is configured only for camera id 0; the null check covers a camera that
            // reports no flash modes.
            if (cameraId == 0) {
                List<String> flashModes = cameraParameters.getSupportedFlashModes();
                //自动闪光
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
            }

            // Uses the window's current rotation, so the preview matches the orientation the
            // screen had when the camera was opened.
            mCamera.setDisplayOrientation(getCameraDisplayOrientation());

            // 设置预览
            mCamera.setPreviewDisplay(mSurfaceHolder);

            // 取支持的最大照片宽高
            List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();

            // The supported size with the most pixels is taken, width and height together.
            int maxPicWidth = 0;
            int maxPicHeight = 0;

            for (Camera.Size size : pictureSizes) {
                // Pixel counts are compared, so 4000x3000 (12,000,000) beats 4608x2160 (9,953,280)
                // although the latter is wider.
                if (size.width * size.height > maxPicWidth * maxPicHeight) {
                    maxPicWidth = size.width;
                    maxPicHeight = size.height;
                }
            }

            cameraParameters.setPictureSize(maxPicWidth, maxPicHeight);

            // Nothing set on cameraParameters reaches the camera until this call, so every setting
            // above must come before it.
            mCamera.setParameters(cameraParameters);

            // 开始运行预览
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure releases a partly opened camera and leaves mCamera null, which turns
            // taking a photo and switching cameras into no-ops.
            e.printStackTrace();
            releaseCamera();
        }
    }

    // 释放摄像头
    private void releaseCamera(){
        // The null check lets this run from surfaceDestroyed, switchCamera and the open failure
        // path without double release.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    // 解决预览方向与camera方向不一致问题
    public int getCameraDisplayOrientation() {

        Camera.CameraInfo info = new Camera.CameraInfo();

        // The orientation is computed from the open camera's info.
        Camera.getCameraInfo(cameraId, info);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;

        // Maps the Surface rotation constant to degrees. Any other value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // Front camera example: orientation 270, display at 90 gives (270+90)%360 = 0, then
        // (360-0)%360 = 0; the second modulo keeps 0 from becoming 360. Back camera example:
        // orientation 90, display at 270 gives (90-270+360)%360 = 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Switches to photo mode: preview and capture controls hidden, confirm controls and captured
     * picture shown; hiddenPreviewView is its reverse.
     */
    public void hiddenCameraView() {
        mSv.setVisibility(View.GONE);
        takeCameraLayout.setVisibility(View.GONE);
        usePhotoLayout.setVisibility(View.VISIBLE);
        pictureIv.setVisibility(View.VISIBLE);
    }

    public void hiddenPreviewView() {
        mSv.setVisibility(View.VISIBLE);
        takeCameraLayout.setVisibility(View.VISIBLE);
        usePhotoLayout.setVisibility(View.GONE);
        pictureIv.setVisibility(View.GONE);
    }

    public void resetMarkViewLayout () {
        // Lays the view out directly at the four stored bounds, bypassing its layout params, then
        // raises it above sibling views.
        watermarkTopView.layout(markLeft, markTop, markRight, markBottom);
        watermarkTopView.bringToFront();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.cancelBtn) {
            cancelPhotoAction();
        } else if (view.getId() == R.id.retakephoto) {
            // Clears the shown photo before returning to preview mode.
            pictureIv.setImageBitmap(null);
            // Taking the picture stopped the preview; it runs again for the next photo.
            if (mCamera != null) {
                mCamera.startPreview();
            }
            hiddenPreviewView();
            watermarkTopView.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.cameraBtn) {
            takeCameraPhotoAction();
        } else if (view.getId() == R.id.cameraSwitch) {
            // 切换摄像头
            switchCamera();
        } else if (view.getId() == R.id.sureBtn) {
            // 保存水印照片
            saveWatermarkPhotos();
        } else if (view.getId() == R.id.mark_top_view) {
            Log.d("msg", "哈哈哈哈哈哈哈哈哈哈或或或或或或或或或");
            // Leaves the camera screen entirely; the edited options come back only if the caller
            // reopens it.
            goSettingsPage();
        }
    }

    private void switchCamera() {
        if (mCamera == null) {
            return;
        }

        // Switching needs an open camera and at least two cameras; otherwise nothing changes.
        int numberOfCameras = Camera.getNumberOfCameras();

        if (numberOfCameras < 2) {
            return;
        }

        // 切换摄像头
        cameraId = cameraId == 0 ? 1 : 0;
        // The open camera is released before startCamera opens the other id, and startCamera
        // checks permissions again before opening.
        releaseCamera();

        startCamera();
    }

    // 重新编辑水印选项
    private void goSettingsPage () {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("pagePath", "/pages/index/settings");
        intent.putExtras(bundle);

        // The caller receives WHModule.RESULT_SETTINGS with the settings page path, then this
        // screen finishes.
        setResult(WHModule.RESULT_SETTINGS, intent);
        finish();
    }

    // 取消使用照片
    private void cancelPhotoAction () {
        finish();

    }

    // 拍照
    private void takeCameraPhotoAction () {

        // No photo can be taken while no camera is open.
        if (mCamera == null) {
            return;
        }

        // Controls switch to confirm mode before the capture arrives; unlike hiddenCameraView, the
        // SurfaceView stays visible.
        takeCameraLayout.setVisibility(View.GONE);
        usePhotoLayout.setVisibility(View.VISIBLE);
        pictureIv.setVisibility(View.VISIBLE);

        // Shutter and raw callbacks are null, so only the JPEG callback runs.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // 显示拍摄的照片
                Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);

                // Rotates by the open camera's angle to the display: the preview's, which the front
                // camera mirrors and its picture does not.
                int displayOrientation = getCameraDisplayOrientation();
                // Front camera example: orientation 270 at display rotation 0 gives a display
                // orientation of 90, so the picture is rotated (360-90)%360 = 270; a back camera
                // with orientation 90 is rotated 90.
                bitmap = rotateImageView(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - displayOrientation) % 360 : displayOrientation, bitmap);

                pictureIv.setImageBitmap(bitmap);

                capturedBitmap = bitmap;

                // Below Android Q the rotated capture is also written as a quality-60 JPEG to a
                // new file; on Q and above filePath is left unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    filePath = CameraHelper.getFileImageName();

                    try (FileOutputStream out = new FileOutputStream(filePath)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void saveWatermarkPhotos () {

        if (capturedBitmap == null) {
            return;
        }

        if (isSaveCurrentPhoto) {
            return;
        }

        isSaveCurrentPhoto = true;
        // Cleared so that a failed save answers no path rather than an earlier one.
        ImageUtil.hasSaveImagePath = null;

        // The photo is scaled to the ImageView's on-screen size and the watermark is drawn at the
        // view's own left and top, so the output uses on-screen coordinates.
        Bitmap scaleBitmap = ImageUtil.scaleWithWH(capturedBitmap, pictureIv.getWidth(), pictureIv.getHeight());
        Bitmap markTopBitmap = WaterMaskUtils.loadBitmapFromView(watermarkTopView);

        Bitmap newBitmap = WaterMaskUtils.createWaterMaskBitmap(scaleBitmap, markTopBitmap, watermarkTopView.getLeft(), watermarkTopView.getTop());

        // Q and above write through MediaStore with the method below; older versions use ImageUtil
        // and then delete the interim capture file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageToGallery(newBitmap);
        } else {
            ImageUtil.saveImageToGallery(this, newBitmap);
            // 保存后删除拍摄时保存的图片
            ImageUtil.deleteFilePath(filePath);
        }

        watermarkTopView.setVisibility(View.VISIBLE);
        System.out.println(ImageUtil.hasSaveImagePath);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // hasSaveImagePath is assigned only by a successful save, so a failed save answers null.
        bundle.putString("imgPath", ImageUtil.hasSaveImagePath);
        intent.putExtras(bundle);

        // The save result is reported with WHModule.REQUEST_CODE as the result code, carrying
        // "imgPath".
        setResult(WHModule.REQUEST_CODE, intent);

        finish();

    }

    /**
     * Inserts a MediaStore row named by the current time in milliseconds under
     * Pictures/WHWatermarkPhoto, writes the bitmap as a quality-100 JPEG, and records the row's
     * content Uri as the saved path. If the insert returns null, nothing is written and the path
     * stays unset. RELATIVE_PATH needs Android Q, which is the only case its caller uses.
     */
    private void saveImageToGallery(Bitmap bitmap) {
        String displayName = System.currentTimeMillis() + ".jpg";
        String mimeType = "image/jpeg";
        String relativePath = Environment.DIRECTORY_PICTURES + "/WHWatermarkPhoto";

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (uri != null) {
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();

                ImageUtil.hasSaveImagePath = uri.toString();

                Toast.makeText(this, "图片保存成功", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //旋转图片
    public static Bitmap rotateImageView(int angle,Bitmap bitmap) {
        // Rotates about the origin with filtering; e.g. a 4000x3000 bitmap at angle 90 becomes
        // 3000x4000. If the copy runs out of memory, the unrotated bitmap is returned instead.
        Matrix matrix=new Matrix();
        matrix.postRotate(angle);

        Bitmap resizedBitmap = null;

        try {
            resizedBitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(),matrix,true);
        } catch (OutOfMemoryError e) {

        }

        if (resizedBitmap == null) {
            // 失败时使用原图
            resizedBitmap = bitmap;
        }

        // The source is recycled only when a distinct bitmap was produced, so callers must use the
        // returned bitmap and never the one passed in.
        if (bitmap != resizedBitmap) {
            bitmap.recycle();
        }

        return resizedBitmap;
    }

    //将文件插入到系统图库
    public void sendUpdateBroadcast(String filePath) {
        //发送广播通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The parameter shadows the filePath field; the media scanner is asked to index the file
        // named by the argument.
        intent.setData(Uri.fromFile(new File(filePath)));
        this.sendBroadcast(intent);
    }
}
