package com.brilera.fireplace.model;

import com.google.gson.annotations.SerializedName;

/**
 * Device status parsed with Gson. The keys are short and case-sensitive, for example "Nem" and
 * "ERR", and must match exactly or the field keeps its default.
 */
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
    public int logicLevel;
    @SerializedName("ts")
    public int timerStart;
    @SerializedName("tr")
    public int timerRunning;
    @SerializedName("tt")
    public int timerTotal;
    @SerializedName("tc")
    public int timerCount;
    @SerializedName("Sls")
    public int sleepLevel;
    @SerializedName("Mbl")
    public int maxBrightness;
    @SerializedName("Mfs")
    public int maxFlameSpeed;
    @SerializedName("tu")
    public int celsius;
    @SerializedName("ERR")
    public int errorCode;
}
