package com.ph.gzdc.dcph.sell_client.photopicker.model;

import java.io.Serializable;

/**
 * 选中的一张图片
 */
public class ImageItem implements Serializable {

    /** 图片文件路径 */
    public String sourcePath;
}
