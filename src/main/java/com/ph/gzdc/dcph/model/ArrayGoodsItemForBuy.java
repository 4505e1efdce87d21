/*
 * Immutable holder for one goods entry in a buy-side list. The constructor sets every field once
 * and only getters follow, so values never change after creation. It is Serializable with a fixed
 * serialVersionUID.
 */
package com.ph.gzdc.dcph.model;

import java.io.Serializable;

public class ArrayGoodsItemForBuy implements Serializable {
    private static final long serialVersionUID = 747436963;
    String fid;
    String fimg;
    String fname;
    String finfo;
    /**
     * Price is the only numeric field; the group-buy count and the sales figure stay strings
     * exactly as passed in.
     */
    double fgoodsPrice;
    String fpnum;
    String fsales;

    public ArrayGoodsItemForBuy(String fid,String fimg,String fname,String finfo,double fgoodsPrice,String fpnum,String fsales){
        this.fid = fid;
        this.fimg =fimg;
        this.fname = fname;
        this.finfo=finfo;
        this.fgoodsPrice=fgoodsPrice;
        this.fpnum=fpnum;
        this.fsales=fsales;
    }
    public String getImg() {
        return fimg;
    }
    // 获取商品id
    public String getFid() {
        return fid;
    }
    // 获取商品标题
    public String getFname() {
        return fname;
    }
    // 获取商品描述
    public String getFinfo() {
        return finfo;
    }
    // 获取商品价格
    public double getFgoodsPrice() {
        return fgoodsPrice;
    }
    // 获取商品拼单数
    public String getFpnum()
    { return fpnum;
    }
    // 获取商品销售量
    public String getFsales() {
        return fsales;
    }
}
