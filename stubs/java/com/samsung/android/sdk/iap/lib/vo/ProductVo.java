// Stand-in for Samsung In-App Purchase SDK (IAP Helper; no Maven artifact exists): one product, read from
// JSON with itemId, itemName, itemDesc, itemPriceString and type. Serializable (not Parcelable),
// since the app passes it in Intent extras.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ProductVo implements Serializable {
    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final String itemPriceString;
    private final String type;

    public ProductVo(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            itemId = json.getString("itemId");
            itemName = json.optString("itemName");
            itemDesc = json.optString("itemDesc");
            itemPriceString = json.optString("itemPriceString");
            type = json.optString("type", "item");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ProductVo{" + itemId + ", " + itemName + ", " + itemPriceString + "}";
    }
}
