/*
 * Base for multi-action web controllers. It gives subclasses a logger, an injected NodeService and
 * display and upload settings set through setter injection, so subclasses read these fields rather
 * than loading configuration themselves.
 */
package com.alnerex.fileCenter.web;

import com.alnerex.fileCenter.service.NodeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public abstract class BaseController extends MultiActionController {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than
     * BaseController.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filled by Spring by type when the controller is created as a container bean; otherwise the
     * field stays null.
     */
    @Autowired
    protected NodeService nodeService;

    protected boolean enablePreview;  //是否生成预览

    protected boolean enableCifs;  //是否支持cifs

    protected boolean enableFtp;  //是否支持ftp
    
    protected boolean enableViewClient; //是否支持客户端
    
    protected String fileCenterUrl;  //文件中心地址
    
    protected boolean maxPreviewDialog; //图片预览弹窗是否最大化
    
    /**
     * Kept as a String, not a boolean, so subclasses receive the configured text unchanged.
     */
    protected String pictureFillToDialogSize;  //预览图片是否自适应弹窗大小
    
    protected String fileTypes; //允许上传的文件类型
    
    protected String fileTypeDescription; //允许上传的文件类型描述
    
    /**
     * Until a setter runs, the boolean settings stay false and the String settings stay null.
     */
    public void setEnablePreview(boolean enablePreview) {
        this.enablePreview = enablePreview;
    }

    public void setEnableCifs(boolean enableCifs) {
        this.enableCifs = enableCifs;
    }
    
    public void setEnableFtp(boolean enableFtp) {
        this.enableFtp = enableFtp;
    }
    
    public void setEnableViewClient(boolean enableViewClient) {
        this.enableViewClient = enableViewClient;
    }

    public void setFileCenterUrl(String fileCenterUrl) {
        this.fileCenterUrl = fileCenterUrl;
    }

    public void setMaxPreviewDialog(boolean maxPreviewDialog) {
        this.maxPreviewDialog = maxPreviewDialog;
    }

    public void setPictureFillToDialogSize(String pictureFillToDialogSize) {
        this.pictureFillToDialogSize = pictureFillToDialogSize;
    }

    public void setFileTypes(String fileTypes) {
        this.fileTypes = fileTypes;
    }

    public void setFileTypeDescription(String fileTypeDescription) {
        this.fileTypeDescription = fileTypeDescription;
    }

}
