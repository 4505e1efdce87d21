/*
 * Read-only detail record for one goods item on the buy side: color, size, counts, status, fare,
 * sales, upload time and supplier name. Every field is a String, price included, and all are set
 * once in the constructor, with getters only after that.
 */
package com.ph.gzdc.dcph.model;

import java.io.Serializable;

public class DetailGoodsItemForBuy implements Serializable {
    private static final long serialVersionUID = 632325489;
    String fid;
    String fname;
    String fcolor;
    String fsize;
    String finfo;
    /**
     * Unlike the list item's double price, this price stays a string, so any arithmetic needs the
     * caller to parse it first.
     */
    String fgoodsPrice;
    String fpnum;
    String fnum;
    String fstatus;
    String ffare;
    String fsales;
    String fuploadTime;
    String supplierName;
    /**
     * Thirteen positional String parameters in field order; swapping two arguments still compiles
     * but silently mislabels values.
     */
    public DetailGoodsItemForBuy(String fid, String fname, String fcolor, String fsize, String finfo,
                          String fgoodsPrice, String fpnum, String fnum, String fstatus, String ffare, String fsales, String fuploadTime, String supplierName){
        this.fid = fid;
        this.fname = fname;
        this.fcolor = fcolor;
        this.fsize = fsize;
        this.finfo = finfo;
        this.fgoodsPrice = fgoodsPrice;
        this.fpnum = fpnum;
        this.fnum = fnum;
        this.fstatus = fstatus;
        this.ffare = ffare;
        this.fsales = fsales;
        this.fuploadTime =fuploadTime;
        this.supplierName =supplierName;
    }
    // 获取商品id
    public String getFid() {
        return fid;
    }
    // 获取商品标题
    public String getFname() {
        return fname;
    }
    public String getFcolor(){return fcolor;}
    public String getFsize(){return fsize;}
    // 获取商品描述
    public String getFinfo() {
        return finfo;
    }
    // 获取商品价格
    public String getFgoodsPrice() {
        return fgoodsPrice;
    }
    // 获取商品拼单数
    public String getFpnum() {
        return fpnum;
    }
    public String getFnum(){return fnum;}
    // 获取商品状态
    public String getFstatus() {
        return fstatus;
    }
    public String getFfare(){
        return ffare;
    }
    // 获取商品销售量
    public String getFsales() {
        return fsales;
    }
    public String getFuploadTime() {
        return fuploadTime;
    }   // 获取商品上传时间
    public String getSupplierName() {
        return supplierName;
    }
}
