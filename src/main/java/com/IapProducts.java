package com;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The products the game offered, one per product id.
 */
public class IapProducts
{
    private final Map<String, IapProduct> mProducts = new LinkedHashMap<String, IapProduct>();

    /**
     * Adding an id that is already known updates that product instead of adding a second one.
     */
    public void addProduct(String title, String description, float price, String productID)
    {
        IapProduct product = mProducts.get(productID);
        if (product == null)
        {
            mProducts.put(productID, new IapProduct(productID, title, description, price));
        }
        else
        {
            product.setTitle(title);
            product.setDescription(description);
            product.setPrice(price);
        }
    }

    /**
     * Null when no product with this id was added.
     */
    public IapProduct getProduct(String id)
    {
        return mProducts.get(id);
    }
}
