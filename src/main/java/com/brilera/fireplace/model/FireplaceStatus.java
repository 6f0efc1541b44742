/*
 * Holds one status record for Gson. Each public field is filled from the JSON key named in its
 * @SerializedName annotation; when a key is absent, a String field stays null and an int field
 * stays 0.
 */
package com.brilera.fireplace.model;

import com.google.gson.annotations.SerializedName;

public class FireplaceStatus {
    @SerializedName("iv")
    public String ivValue;
    @SerializedName("Nem")
    public String label;
    @SerializedName("po")
    public int power;
    @SerializedName("fl")
    public int flameLevel;
    @SerializedName("fs")
    public int flameSpeed;
    @SerializedName("ll")
    public int woodLevel;
    @SerializedName("ts")
    public int timerSeconds;
    @SerializedName("tr")
    public int timerRunning;
    @SerializedName("tt")
    public int temperature;
    @SerializedName("tc")
    public int flameStyle;
    @SerializedName("Sls")
    public int sideLightLevel;
    @SerializedName("Mbl")
    public int brightnessLevel;
    @SerializedName("Mfs")
    public int flameColor;
    @SerializedName("tu")
    public int celsius;
    @SerializedName("ERR")
    public int errorCode;
}
