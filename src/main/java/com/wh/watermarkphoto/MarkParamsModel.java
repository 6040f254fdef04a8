/*
 * Bean that fastjson builds through its setters from the options object given to takePhoto. It
 * then travels to the camera screen as a Serializable Intent extra, so its fields, including each
 * MarkOptionModel, are Serializable too.
 */
package com.wh.watermarkphoto;

import java.io.Serializable;
import java.util.List;

/**
 * 水印参数：标题、标题是否可编辑、logo地址和水印选项，由页面的options转换而来
 */
public class MarkParamsModel implements Serializable {

    private String markTitle;

    private boolean markTitleIsEdit;

    private String markLogo;

    /**
     * Stays null when the page JSON has no options entry.
     */
    private List<MarkOptionModel> options;

    public String getMarkTitle() {
        return markTitle;
    }

    public void setMarkTitle(String markTitle) {
        this.markTitle = markTitle;
    }

    public boolean getMarkTitleIsEdit() {
        return markTitleIsEdit;
    }

    public void setMarkTitleIsEdit(boolean markTitleIsEdit) {
        this.markTitleIsEdit = markTitleIsEdit;
    }

    public String getMarkLogo() {
        return markLogo;
    }

    public void setMarkLogo(String markLogo) {
        this.markLogo = markLogo;
    }

    public List<MarkOptionModel> getOptions() {
        return options;
    }

    public void setOptions(List<MarkOptionModel> options) {
        this.options = options;
    }
}
