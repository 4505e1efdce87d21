/*
 * Builds a province, city and district tree from SAX start-element events. Each province or city
 * opens a fresh child list that is added to its parent at once and kept in a field, so later
 * cities and districts attach to the most recently opened parent. The result therefore depends on
 * document order: a province must come before its cities and a city before its districts.
 */
package com.ph.gzdc.dcph.service;

import com.ph.gzdc.dcph.model.CityModel;
import com.ph.gzdc.dcph.model.DistrictModel;
import com.ph.gzdc.dcph.model.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析 assets/province_data.xml：
 * &lt;province name=".."&gt;&lt;city name=".."&gt;&lt;district name=".." zipcode=".."/&gt;&lt;/city&gt;&lt;/province&gt;
 */
public class XmlParserHandler extends DefaultHandler {

    private final List<ProvinceModel> provinceList = new ArrayList<>();
    private List<CityModel> cityList;
    private List<DistrictModel> districtList;

    public List<ProvinceModel> getDataList() {
        return provinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Read for every element; it is null when the attribute is absent, as on a root element.
        String name = attributes.getValue("name");
        // Matches on qName, so element names must appear exactly as written, without a namespace
        // prefix.
        switch (qName) {
            case "province":
                cityList = new ArrayList<>();
                provinceList.add(new ProvinceModel(name, cityList));
                break;
            case "city":
                districtList = new ArrayList<>();
                cityList.add(new CityModel(name, districtList));
                break;
            case "district":
                districtList.add(new DistrictModel(name, attributes.getValue("zipcode")));
                break;
            default:
                break;
        }
    }
}
