/*
 * One remembered device for Gson and Java serialization; scan results are matched against its
 * address.
 */
package com.brilera.fireplace.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SavedDevice implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("displayName")
    public String displayName;
    @SerializedName("address")
    public String address;
}
