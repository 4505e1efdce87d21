/*
 * Holds one recharge record, built with the no-argument constructor and filled through setters.
 * The amount is a double, the create and update dates are longs, and the status is a free string.
 * fid, fuserId and updateDate can be set but have no getter.
 */
package com.ph.gzdc.dcph.model;

/**
 * 充值记录
 */
public class CZBean {

    private String transactionType;
    private int fid;
    private int fuserId;
    private double amount;
    private long createDate;
    private long updateDate;
    private String status;

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setFuserId(int fuserId) {
        this.fuserId = fuserId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
