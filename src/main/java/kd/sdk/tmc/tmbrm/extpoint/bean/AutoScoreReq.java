/*
 * Request handed to a scoring plug-in for one task row: the task's organization and financial
 * organization type, the row's financial organization and the schedule's period.
 */
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.Date;

public class AutoScoreReq {
    private Long orgId; // 组织ID
    private Long finOrgId; // 金融组织ID
    private String finOrgType; // 金融组织类型
    private Date fromDate; // 起始日期
    private Date toDate; // 结束日期

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public String getFinOrgType() {
        return finOrgType;
    }

    public void setFinOrgType(String finOrgType) {
        this.finOrgType = finOrgType;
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
}
