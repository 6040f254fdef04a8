/*
 * Holds watermark settings that HPSClient turns into JSON with Gson before passing them to the
 * native calls, so the private field names become the JSON keys. The only constructor sets every
 * field, and the setters can change them afterwards.
 */
package com.hikvision.hpsclient;

import java.util.List;

/**
 * 水印配置
 */
public class WaterConfig {

    private List<String> userWaterContent;

    /**
     * An int rather than a boolean, so it is written as a number.
     */
    private int isWaterTrans;

    private List<WaterOffset> waterOffset;

    private int waterFontColor = 1;

    /**
     * The 10 initializers for width and height never survive, because the only constructor assigns
     * both.
     */
    private int waterFontWidth = 10;

    private int waterFontHeight = 10;

    public WaterConfig(int isWaterTrans, List<String> userWaterContent, List<WaterOffset> waterOffset, int waterFontWidth, int waterFontHeight) {
        this.isWaterTrans = isWaterTrans;
        // Both lists are kept by reference, so later changes to them by the caller appear in any
        // JSON made afterwards.
        this.userWaterContent = userWaterContent;
        this.waterOffset = waterOffset;
        // Matches the initializer; only setWaterFontColor gives it another value.
        this.waterFontColor = 0x01;
        this.waterFontWidth = waterFontWidth;
        this.waterFontHeight = waterFontHeight;
    }

    public int getIsWaterTrans() {
        return isWaterTrans;
    }

    public List<String> getUserWaterContent() {
        return userWaterContent;
    }

    public int getWaterFontColor() {
        return waterFontColor;
    }

    public int getWaterFontHeight() {
        return waterFontHeight;
    }

    public int getWaterFontWidth() {
        return waterFontWidth;
    }

    public List<WaterOffset> getWaterOffset() {
        return waterOffset;
    }

    public void setIsWaterTrans(int isWaterTrans) {
        this.isWaterTrans = isWaterTrans;
    }

    public void setUserWaterContent(List<String> userWaterContent) {
        this.userWaterContent = userWaterContent;
    }

    public void setWaterFontColor(int waterFontColor) {
        this.waterFontColor = waterFontColor;
    }

    public void setWaterFontHeight(int waterFontHeight) {
        this.waterFontHeight = waterFontHeight;
    }

    public void setWaterFontWidth(int waterFontWidth) {
        this.waterFontWidth = waterFontWidth;
    }

    public void setWaterOffset(List<WaterOffset> waterOffset) {
        this.waterOffset = waterOffset;
    }
}
