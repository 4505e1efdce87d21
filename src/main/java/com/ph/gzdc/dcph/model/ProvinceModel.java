/*
 * Holds one province by name with its list of cities, the top level of the province, city and
 * district tree. Both values are fixed at construction.
 */
package com.ph.gzdc.dcph.model;

import java.util.List;

/**
 * 省
 */
public class ProvinceModel {

    private String name;
    private List<CityModel> cityList;

    public ProvinceModel(String name, List<CityModel> cityList) {
        this.name = name;
        this.cityList = cityList;
    }

    public String getName() {
        return name;
    }

    public List<CityModel> getCityList() {
        return cityList;
    }
}
