/*
 * Request handed to a reference-quota plug-in once per item: the task's organization and type, all
 * rows' financial organizations and countries, the quota number, the schedule's period, and an ext
 * map with allOrgIds and finOrgIdMap.
 */
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class RefDataRequest {
    private Long orgId; // 组织ID
    private String finOrgType; // 银行/财务组织
    private List<Long> finOrgIds; // 金融组织IDs
    private List<Long> countrys; // 国家IDs
    private String key; // 指标标识
    private Date fromDate; // 起始日期
    private Date toDate; // 结束日期
    private Map<String, Object> extMap; // 扩展参数

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getFinOrgType() {
        return finOrgType;
    }

    public void setFinOrgType(String finOrgType) {
        this.finOrgType = finOrgType;
    }

    public List<Long> getFinOrgIds() {
        return finOrgIds;
    }

    public void setFinOrgIds(List<Long> finOrgIds) {
        this.finOrgIds = finOrgIds;
    }

    public List<Long> getCountrys() {
        return countrys;
    }

    public void setCountrys(List<Long> countrys) {
        this.countrys = countrys;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
