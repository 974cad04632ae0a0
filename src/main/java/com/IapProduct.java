/*
 * Holds one product's data; IapProducts in the same package creates it and, when the same id is
 * added again, overwrites title, description and price in place through the setters.
 */
package com;

/**
 * One product the game offers: id, title, description and price.
 */
public class IapProduct
{
    /**
     * The key IapProducts files this product under, so it is the one field that never changes.
     */
    private final String mProductID;
    private String mTitle;
    private String mDescription;
    private float  mPrice;

    IapProduct(String productID, String title, String description, float price)
    {
        mProductID = productID;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getProductID()
    {
        return mProductID;
    }

    public String getTitle()
    {
        return mTitle;
    }

    void setTitle(String title)
    {
        mTitle = title;
    }

    public String getDescription()
    {
        return mDescription;
    }

    void setDescription(String description)
    {
        mDescription = description;
    }

    public void setPrice(float price)
    {
        mPrice = price;
    }
}
