/*
 * Holds one withdrawal record, filled through setters and read by TXRecordAdapter. fmoney is a
 * whole-number int and fcreatTime a long passed to MathUtil.getDate. fstatus is an int where 0 is
 * shown as processing and any other value as processed. fid and faccountsTypeId have setters only.
 */
package com.ph.gzdc.dcph.model;

/**
 * 提现记录
 */
public class TxBean {

    private int fid;
    private int fmoney;
    private long fcreatTime;
    private String ftype;
    private int faccountsTypeId;
    private int fstatus;

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getFmoney() {
        return fmoney;
    }

    public void setFmoney(int fmoney) {
        this.fmoney = fmoney;
    }

    public long getFcreatTime() {
        return fcreatTime;
    }

    public void setFcreatTime(long fcreatTime) {
        this.fcreatTime = fcreatTime;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public void setFaccountsTypeId(int faccountsTypeId) {
        this.faccountsTypeId = faccountsTypeId;
    }

    public int getFstatus() {
        return fstatus;
    }

    public void setFstatus(int fstatus) {
        this.fstatus = fstatus;
    }
}
