/*
 * Holds one spec row of a product: colour, size, stock count as text and a checked flag, all
 * public and set together by the constructor.
 */
package com.ph.gzdc.dcph.sell_client.photopicker.model;

/**
 * 规格：颜色、尺码及数量
 */
public class Sizeinventory {

    public String mcolor;
    public String msize;
    public String number;
    public boolean isChecked;

    public Sizeinventory(String mcolor, String msize, String number, boolean isChecked) {
        this.mcolor = mcolor;
        this.msize = msize;
        this.number = number;
        this.isChecked = isChecked;
    }
}
