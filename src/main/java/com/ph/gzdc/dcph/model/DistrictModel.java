/*
 * Holds a district or county name and its zip code, the leaf level under CityModel. Both are fixed
 * at construction.
 */
package com.ph.gzdc.dcph.model;

/**
 * 区（县）及其邮编
 */
public class DistrictModel {

    private String name;
    private String zipcode;

    public DistrictModel(String name, String zipcode) {
        this.name = name;
        this.zipcode = zipcode;
    }

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }
}
