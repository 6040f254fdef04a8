/*
 * Serializable bean for one watermark option. fastjson fills it through its setters when WHModule
 * turns the page's options into a MarkParamsModel. The boolean getters use the get prefix rather
 * than is, so JSON mapping sees the properties editTitle and show under those names.
 */
package com.wh.watermarkphoto;

import java.io.Serializable;

/**
 * 水印选项：标签、内容、是否可编辑、编号和是否显示
 */
public class MarkOptionModel implements Serializable {

    private String label;

    private String content;

    private boolean editTitle;

    private int code;

    private boolean show;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getEditTitle() {
        return editTitle;
    }

    public void setEditTitle(boolean editTitle) {
        this.editTitle = editTitle;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
