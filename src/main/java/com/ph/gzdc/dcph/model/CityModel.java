/*
 * Holds one city by name with its list of districts, the middle level between ProvinceModel and
 * DistrictModel. Both values are fixed at construction.
 */
package com.ph.gzdc.dcph.model;

import java.util.List;

/**
 * 市
 */
public class CityModel {

    private String name;
    private List<DistrictModel> districtList;

    public CityModel(String name, List<DistrictModel> districtList) {
        this.name = name;
        this.districtList = districtList;
    }

    public String getName() {
        return name;
    }

    public List<DistrictModel> getDistrictList() {
        return districtList;
    }
}
