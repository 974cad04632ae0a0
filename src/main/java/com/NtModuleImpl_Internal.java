/*
 * Implementation selected by ModuleType "AT_Internal": it keeps a product catalog in IapProducts
 * and registers the logged-in player with JPush. iapGetProductInfo rebuilds the catalog from the
 * game's JSON and sends a formatted copy back through _OnGetProductInfo. infoUpdate acts only on
 * PlayerLogin events. Every other call falls back to NtModuleImpl, so startup, logout and exit
 * answer Unity immediately.
 */
package com;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NtModuleImpl_Internal extends NtModuleImpl
{
    /**
     * Lives as long as this instance, so products added by earlier calls stay in it across calls.
     */
    private IapProducts mProducts;
    /**
     * Passed as the sequence argument to both JPush calls and never changed.
     */
    private int         mJPushSequence;

    public NtModuleImpl_Internal()
    {
        super();
        mProducts = new IapProducts();
        mJPushSequence = 9898;
    }

    /**
     * Expects {"data":[{ProductID, Price, GoldMoney}, ...]}; a parse error or missing key aborts
     * the whole reply, so Unity receives no _OnGetProductInfo at all.
     */
    public void iapGetProductInfo(String products)
    {
        try
        {
            JSONObject param = new JSONObject(products);
            JSONArray jsonArray = param.getJSONArray("data");
            JSONArray productArray = new JSONArray();
            for(int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject object = jsonArray.getJSONObject(i);

                String productID = object.getString("ProductID");
                // Price arrives as an integer in hundredths: 600 becomes 6.0, reported back as
                // Price 600 and PriceWithUnit "6元".
                float price = object.getInt("Price") / 100.0f;
                // GoldMoney 60 yields "60.0Gems" because the value is cast to float first; it is
                // passed as both of the first two addProduct arguments.
                String strTitle = ((float)object.getInt("GoldMoney")) + "Gems";
                mProducts.addProduct(strTitle, strTitle, price, productID);
                // Looks the product up again by ID and sets the price on it; an ID that cannot be
                // found is left out of the reply.
                IapProduct product = mProducts.getProduct(productID);
                if(product != null)
                {
                    product.setPrice(price);
                    JSONObject singleProduct = new JSONObject();
                    singleProduct.put("ProductID", product.getProductID());
                    singleProduct.put("Title", product.getTitle());
                    singleProduct.put("Price", ((int)price) * 100);
                    singleProduct.put("PriceWithUnit", (((int)price)) + "元");
                    singleProduct.put("Description", product.getDescription());
                    productArray.put(singleProduct);
                }
            }


            JSONObject result = new JSONObject();
            result.put("Products", productArray);

            UnityPlayer.UnitySendMessage("NtModule", "_OnGetProductInfo", result.toString());
        }
        catch (JSONException e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Type, UUID and ServerID must all be present even for other event types; a missing key throws
     * and is only logged.
     */
    public void infoUpdate(String infoJsonString)
    {
        try
        {
            JSONObject infoJson = new JSONObject(infoJsonString);
            String infoType = infoJson.getString("Type");
            String uid = infoJson.getString("UUID");
            String serverId = infoJson.getString("ServerID");

            if(infoType.equalsIgnoreCase("PlayerLogin"))
            {
                // A ServerID of "3" gives the single tag "svr_3", while the alias is the player's
                // UUID.
                final Set<String> tag = new HashSet<String>();
                tag.add("svr_" + serverId);

                Log.d("Unity", "Set jpush tags and alias.");

                JPushInterface.setAlias(UnityPlayer.currentActivity, mJPushSequence, uid);
                JPushInterface.setTags(UnityPlayer.currentActivity, mJPushSequence, tag);
            }
        }
        catch (JSONException e)
        {
            Log.d("Unity", e.getLocalizedMessage());
        }
    }
}
