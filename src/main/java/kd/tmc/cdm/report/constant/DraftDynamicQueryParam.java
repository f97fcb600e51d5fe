/*
 * The parameter of a draft bill stock query given as JSON (DraftDynamicQueryReportHelper
 * .queryDraftBillIds): query end date, receivable or payable type, one organisation, an optional
 * business date window, bank account, currency, and whether pledged bills count.
 */
package kd.tmc.cdm.report.constant;

import java.util.Date;

public class DraftDynamicQueryParam {

    private Date queryEndDate;
    /** "receivebill" or "paybill". */
    private String rpType;
    private Long orgId;
    private Date bizStartDate;
    private Date bizEndDate;
    private Long bankAccountId;
    private Long currencyId;
    private Boolean statPledge;

    public Date getQueryEndDate() {
        return queryEndDate;
    }

    public void setQueryEndDate(Date queryEndDate) {
        this.queryEndDate = queryEndDate;
    }

    public String getRpType() {
        return rpType;
    }

    public void setRpType(String rpType) {
        this.rpType = rpType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getBizStartDate() {
        return bizStartDate;
    }

    public void setBizStartDate(Date bizStartDate) {
        this.bizStartDate = bizStartDate;
    }

    public Date getBizEndDate() {
        return bizEndDate;
    }

    public void setBizEndDate(Date bizEndDate) {
        this.bizEndDate = bizEndDate;
    }

    public Long getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(Long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Boolean getStatPledge() {
        return statPledge;
    }

    public void setStatPledge(Boolean statPledge) {
        this.statPledge = statPledge;
    }
}
