// Stand-in for the Facebook SDK's callback manager: hands activity results to the registered callbacks.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * Returns false when no callback is registered for the request code, or when the result of
     * the last started request was already delivered (the same result forwarded a second time).
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
