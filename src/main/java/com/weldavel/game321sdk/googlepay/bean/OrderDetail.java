/*
 * A plain mutable holder for the fields of one order submission. Each field is a String that is
 * read and written only through its own getter and setter, with no checks, defaults or conversion,
 * so every field stays null until it is set.
 */
package com.weldavel.game321sdk.googlepay.bean;

/**
 * What the order-submit request sends: game id, item, language, server id and name, time in ms
 * (as text), order type, user id and role name.
 */
public class OrderDetail {

    /**
     * No setter trims or validates, so null and the empty string are each kept exactly as given.
     */
    private String gid;
    private String itemid;
    private String lang;
    private String sid;
    private String sname;
    /**
     * This is held as text rather than a number, so nothing here parses it or checks its range.
     */
    private String time;
    private String type;
    private String uid;
    private String username;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so an unset field shows as 'null' and an empty
        // one shows as ''. Fields appear in their declaration order.
        return "OrderDetail{" +
                "gid='" + gid + '\'' +
                ", itemid='" + itemid + '\'' +
                ", lang='" + lang + '\'' +
                ", sid='" + sid + '\'' +
                ", sname='" + sname + '\'' +
                ", time='" + time + '\'' +
                ", type='" + type + '\'' +
                ", uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
