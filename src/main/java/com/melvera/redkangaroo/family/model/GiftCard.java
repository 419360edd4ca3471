/*
 * Parses a gift card from JSON. id, name, nickname, portrait, type and iseditor are required; on
 * failure the reference is set to null and that null is returned. flag is never read from JSON, so
 * it stays 0.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard {
    public String id;
    public int type;
    public String name;
    public String nickname;
    public String portrait;
    public int flag;
    public int isEditor;

    public static final GiftCard fromJson(JSONObject json) {
        GiftCard card = new GiftCard();
        try {
            card.id = json.getString("id");
            card.name = json.getString("name");
            card.nickname = json.getString("nickname");
            card.portrait = json.getString("portrait");
            card.type = json.getInt("type");
            card.isEditor = json.getInt("iseditor");
        } catch (JSONException e) {
            Log.e("rk", "can not parse gift card: " + e.getMessage());
            card = null;
        }
        return card;
    }
}
