/*
 * Holds one group-buying schedule entry shown as an advert: id, title, image, start and end times
 * as strings, and detail text, all fixed at construction. Only the remaining-time array can change
 * afterwards, and it stays null until setTime is called.
 */
package com.ph.gzdc.dcph.model;

import java.io.Serializable;

/**
 * 拼货档期（广告）
 */
public class AdvertItem implements Serializable {

    private String id;
    private String title;
    private String img;
    private String startTime;
    private String endTime;
    private String detail;
    /** 剩余时间：天、时、分、秒 */
    private long[] time;

    public AdvertItem(String id, String title, String img, String startTime, String endTime, String detail) {
        this.id = id;
        this.title = title;
        this.img = img;
        this.startTime = startTime;
        this.endTime = endTime;
        this.detail = detail;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getDetail() {
        return detail;
    }

    public long[] getTime() {
        return time;
    }

    /**
     * Stores the caller's array itself, so later writes to that array show through getTime.
     */
    public void setTime(long[] time) {
        this.time = time;
    }
}
