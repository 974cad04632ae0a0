/*
 * Turns the order server's reply into an OrderResponse, or returns null when the text does not
 * parse, which GoogleBillingSupport reports as ORDER_SUBMIT_ERROR.
 */
package com.weldavel.game321sdk.googlepay;

import com.google.gson.Gson;
import com.weldavel.game321sdk.googlepay.bean.OrderResponse;

import org.json.JSONObject;

public class Utility {

    public static OrderResponse handleOrderResponse(String response) {
        try {
            // JSONObject parsing first rejects any text that is not a JSON object, before Gson
            // maps the fields.
            JSONObject jsonObject = new JSONObject(response);
            return new Gson().fromJson(jsonObject.toString(), OrderResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
