/*
 * Reads a gift card record from JSON into public fields and returns null, after logging the
 * reason, when any of the eight keys is missing or cannot be converted.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard2 {

    public String id;
    public int type;
    public String password;
    public long activateTime;
    public long closeTime;
    public int userType;
    public String uid;
    public int outdate;

    public static final GiftCard2 fromJson(JSONObject json) {
        GiftCard2 giftCard = new GiftCard2();

        try {
            giftCard.id = json.getString("id");
            giftCard.type = json.getInt("type");
            giftCard.password = json.getString("password");
            // Both times are read as longs and stored exactly as given, with no unit conversion.
            giftCard.activateTime = json.getLong("activatetime");
            giftCard.closeTime = json.getLong("closetime");
            giftCard.userType = json.getInt("utype");
            giftCard.uid = json.getString("uid");
            giftCard.outdate = json.getInt("outdate");

        } catch (JSONException e) {
            Log.e("rk", "can not parse gift card: " + e.getMessage());
            giftCard = null;
        }
        return giftCard;
    }

}
