/*
 * A serializable holder for business values: nine strings and one int, each held in a private
 * field behind a plain getter and setter. The accessors store and return values as given, with no
 * checks or conversions, so any format or range rules belong to the code that fills or reads the
 * bean. Only certUpdateTipDay has a starting value; every other field stays null until its setter
 * runs.
 */
package cn.org.bjca.sdk.core.inner.beans;

import java.io.Serializable;

/**
 * comment: 业务数据Bean
 */

public class DataBean implements Serializable {

    private String businessGroupId;
    private String stampType;
    private String stampSigned;
    private String phoneNum;
    /**
     * The date fields are plain strings and are never parsed here, so the bean keeps whatever
     * format the caller supplied.
     */
    private String startDate;
    private String endDate;
    private String nowDate;
    private String submitSignResultType;
    private String userId;
    private String openId;
    /**
     * Starts at 30 for every new instance and, as a primitive, can never be null; the setter
     * accepts any int, including zero or negative values, without checking.
     */
    private int certUpdateTipDay = 30;

    public String getBusinessGroupId() {
        return businessGroupId;
    }

    public void setBusinessGroupId(String businessGroupId) {
        this.businessGroupId = businessGroupId;
    }

    public String getStampType() {
        return stampType;
    }

    public void setStampType(String stampType) {
        this.stampType = stampType;
    }

    public String getStampSigned() {
        return stampSigned;
    }

    public void setStampSigned(String stampSigned) {
        this.stampSigned = stampSigned;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getNowDate() {
        return nowDate;
    }

    public void setNowDate(String nowDate) {
        this.nowDate = nowDate;
    }

    public String getSubmitSignResultType() {
        return submitSignResultType;
    }

    public void setSubmitSignResultType(String submitSignResultType) {
        this.submitSignResultType = submitSignResultType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getCertUpdateTipDay() {
        return certUpdateTipDay;
    }

    public void setCertUpdateTipDay(int certUpdateTipDay) {
        this.certUpdateTipDay = certUpdateTipDay;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
