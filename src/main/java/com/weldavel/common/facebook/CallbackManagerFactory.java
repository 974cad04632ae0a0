/*
 * Creates one Facebook CallbackManager on the first call and returns that same object on every
 * later call.
 */
package com.weldavel.common.facebook;

import com.facebook.CallbackManager;

public class CallbackManagerFactory {

    private static CallbackManager instance;

    public static CallbackManager getInstance() {
        if (instance == null) {
            instance = CallbackManager.Factory.create();
        }
        return instance;
    }

}
