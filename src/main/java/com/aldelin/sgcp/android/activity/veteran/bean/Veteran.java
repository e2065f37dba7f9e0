/*
 * Holds the business fields of a veteran record on top of everything inherited from
 * AttentionPopulation, through plain getters and setters with no checks or defaults.
 * VeteranBusinessFragment reads placement, isInLocal and isAssist from it to fill its form. Edits
 * go back to the server as request parameters built by the fragment, not through these setters.
 */
package com.aldelin.sgcp.android.activity.veteran.bean;

import com.aldelin.sgcp.bean.people.AttentionPopulation;

import java.util.Date;

/**
 * 退伍军人
 *
 */
public class Veteran extends AttentionPopulation {

    private String orgId;

    /**
     * Stored as an Integer so it can be null. The business fragment shows it as checked only when
     * it equals 1, so null, 0 or any other value reads as unchecked.
     */
    private Integer isAssist;
    /**
     * 安置情况
     */
    private String placement;

    /**
     * Follows the same convention as isAssist: 1 shows as checked, and anything else, including
     * null, shows as unchecked. The fragment submits it as "1" or "0".
     */
    private Integer isInLocal;

    private Date isEmphasisDate;

    private String presentDetailNativeAddress;

    /**
     * 原籍地址
     */
    private String detailNativeAddress;

    private String placeDetailNativeAddress;
    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Integer getIsAssist() {
        return isAssist;
    }

    public void setIsAssist(Integer isAssist) {
        this.isAssist = isAssist;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public Integer getIsInLocal() {
        return isInLocal;
    }

    public void setIsInLocal(Integer isInLocal) {
        this.isInLocal = isInLocal;
    }

    public Date getIsEmphasisDate() {
        return isEmphasisDate;
    }

    public void setIsEmphasisDate(Date isEmphasisDate) {
        this.isEmphasisDate = isEmphasisDate;
    }

    public String getPresentDetailNativeAddress() {
        return presentDetailNativeAddress;
    }

    public void setPresentDetailNativeAddress(String presentDetailNativeAddress) {
        this.presentDetailNativeAddress = presentDetailNativeAddress;
    }

    public String getDetailNativeAddress() {
        return detailNativeAddress;
    }

    public void setDetailNativeAddress(String detailNativeAddress) {
        this.detailNativeAddress = detailNativeAddress;
    }

    public String getPlaceDetailNativeAddress() {
        return placeDetailNativeAddress;
    }

    public void setPlaceDetailNativeAddress(String placeDetailNativeAddress) {
        this.placeDetailNativeAddress = placeDetailNativeAddress;
    }
}
