/*
 * Holds one shipping address: the recipient's name and phone, the province, city and area, the
 * street-level detail, a code, and whether it is the default address. Implementing Serializable
 * lets an instance be put into an Intent extra or a Bundle. Every field has both a getter and a
 * setter.
 */
package com.ph.gzdc.dcph.model;

import java.io.Serializable;

/**
 * 收货地址
 */
public class AddressItem implements Serializable {

    private String id;
    private String name;
    private String phone;
    private String province;
    private String city;
    private String area;
    private String detailAddress;
    private String code;
    /**
     * Not set by the constructor, so a new address starts as non-default until setIsDefault(true)
     * is called.
     */
    private boolean isDefault;

    /**
     * Takes every field except isDefault, in order from id to code. All parameters are Strings, so
     * passing them in the wrong order still compiles.
     */
    public AddressItem(String id, String name, String phone, String province, String city, String area,
                       String detailAddress, String code) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.province = province;
        this.city = city;
        this.area = area;
        this.detailAddress = detailAddress;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
