/*
 * Renders a view into a bitmap and stamps one bitmap over another; both helpers create new
 * ARGB_8888 bitmaps and only draw from their inputs.
 */
package com.wh.watermarkphoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 水印绘制工具
 */
public class WaterMaskUtils {

    /**
     * 把视图按当前大小绘制成图片
     */
    public static Bitmap loadBitmapFromView(View view) {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 在原图的(left, top)处画上水印，返回新图
     */
    public static Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark, int left, int top) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The source is drawn first at the origin, so the watermark drawn second lies on top; any
        // part of it past the edges is clipped.
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(watermark, left, top, null);
        return result;
    }
}
