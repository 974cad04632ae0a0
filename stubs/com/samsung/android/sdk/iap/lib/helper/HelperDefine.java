// Stand-in for Samsung in-app purchase's constants (the Samsung store is not rebuilt here): operation modes and the error codes this stand-in answers with.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {

    public enum OperationMode {
        OPERATION_MODE_TEST_FAILURE,
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST
    }

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_ERROR_INITIALIZATION = -1000;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
}
