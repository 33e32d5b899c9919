/*
 * Lists three contact relations, each pairing a Chinese display label with a numeric string code;
 * convertEnum maps a code back to its constant.
 */
package com.solnemex.android.beauty.beauty_utils;

public enum ContactorType {

    family("家人", "0"),
    neighbor("邻居", "1"),
    friends("朋友", "2");

    private String cnName;
    private String eName;

    public String getEName() {
        return eName;
    }

    public void setEName(String eName) {
        this.eName = eName;
    }

    ContactorType(String cnName, String eName) {
        this.cnName = cnName;
        this.eName = eName;
    }

    public String getCnName() {
        return cnName;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    /**
     * Scans constants in declaration order and returns the first whose code equals desc, so "1"
     * gives neighbor; an unmatched or null desc returns null.
     */
    public static ContactorType convertEnum(String desc) {
        ContactorType[] CustomerTypes = ContactorType.values();
        ContactorType status = null;
        for (ContactorType result : CustomerTypes) {
            if (result.getEName().equals(desc)) {
                status = result;
                break;
            }
        }
        return status;
    }
}
