/*
 * Holds one city, district and key as public mutable fields, all set by the constructor.
 */
package com.solnemex.android.beauty.beauty_utils;

public class Addr {

    public String city;
    public String district;
    public String key;

    public Addr(String city, String district, String key){
        this.city = city;
        this.district = district;
        this.key = key;
    }

}
