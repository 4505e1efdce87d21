/*
 * Holds one transaction record, built with the no-argument constructor and filled through setters.
 * Unlike CZBean, the amount is a String, so it is shown as given with no numeric formatting. The
 * creation time is a long, and fid and fuserId can be set but have no getter.
 */
package com.ph.gzdc.dcph.model;

/**
 * 交易记录
 */
public class JYBean {

    private int fid;
    private int fuserId;
    private String amount;
    private String transactionType;
    private String ftype;
    private long fcreatTime;
    private String fcontent;

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setFuserId(int fuserId) {
        this.fuserId = fuserId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public long getFcreatTime() {
        return fcreatTime;
    }

    public void setFcreatTime(long fcreatTime) {
        this.fcreatTime = fcreatTime;
    }

    public String getFcontent() {
        return fcontent;
    }

    public void setFcontent(String fcontent) {
        this.fcontent = fcontent;
    }
}
