/*
 * A reference-quota value that a plug-in gives for one financial organization: data when no
 * countries were requested, otherwise one value per country id.
 */
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.Map;

public class RefDataItem {
    private Long finOrg; // 金融组织ID
    private String key; // 指标标识
    private String data; // 指标值
    private Map<Long, String> countryData; // key:国家ID -> value:指标值

    public Long getFinOrg() {
        return finOrg;
    }

    public void setFinOrg(Long finOrg) {
        this.finOrg = finOrg;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Map<Long, String> getCountryData() {
        return countryData;
    }

    public void setCountryData(Map<Long, String> countryData) {
        this.countryData = countryData;
    }
}
