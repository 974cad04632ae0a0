// Stand-in for the Facebook SDK's share dialog (sharing service, not rebuilt here): starts the share screen for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    private static final String TAG = "ShareDialog";

    public enum Mode {
        AUTOMATIC,
        NATIVE,
        WEB,
        FEED
    }

    private final Activity activity;
    private CallbackManagerImpl.ResultCallback<Sharer.Result> shareCallback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The stand-in screen takes every kind of content.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // The SDK answers false for types that no installed app or web dialog can share, such as
        // photos without the Facebook app; this stub never does.
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        CallbackManagerImpl.ResultCallback<Sharer.Result> resultCallback = new CallbackManagerImpl.ResultCallback<Sharer.Result>(callback) {
            @Override
            protected Sharer.Result toResult(Intent data) {
                return new Sharer.Result(data.getStringExtra(FacebookActivity.EXTRA_POST_ID));
            }
        };
        shareCallback = resultCallback;
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookActivity.REQUEST_CODE_SHARE, resultCallback);
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    /**
     * Starts the share screen for a result (request code FacebookActivity.REQUEST_CODE_SHARE) with
     * the content's fields; content that fails the checks goes with an error, which the screen
     * returns.
     */
    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE);
        // The SDK's mode picks the native, web or feed dialog; here it only travels on by name,
        // with null sent as AUTOMATIC.
        intent.putExtra(FacebookActivity.EXTRA_MODE, (mode != null ? mode : Mode.AUTOMATIC).name());
        String error = null;
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            intent.putExtra(FacebookActivity.EXTRA_CONTENT_TYPE, FacebookActivity.CONTENT_TYPE_LINK);
            if (link.getContentUrl() != null) {
                intent.putExtra(FacebookActivity.EXTRA_CONTENT_URL, link.getContentUrl().toString());
            }
            if (link.getQuote() != null) {
                intent.putExtra(FacebookActivity.EXTRA_QUOTE, link.getQuote());
            }
            Log.i(TAG, "show link " + link.getContentUrl() + " quote: " + link.getQuote() + " mode: " + mode);
        } else if (content instanceof SharePhotoContent) {
            SharePhotoContent photos = (SharePhotoContent) content;
            intent.putExtra(FacebookActivity.EXTRA_CONTENT_TYPE, FacebookActivity.CONTENT_TYPE_PHOTO);
            intent.putExtra(FacebookActivity.EXTRA_PHOTO_COUNT, photos.getPhotos().size());
            if (photos.getPhotos().isEmpty()) {
                error = "Must specify at least one Photo in SharePhotoContent.";
            }
            for (SharePhoto photo : photos.getPhotos()) {
                Bitmap bitmap = photo.getBitmap();
                if (bitmap == null) {
                    error = "Cannot share a photo without a bitmap";
                }
            }
            Log.i(TAG, "show " + photos.getPhotos().size() + " photo(s) mode: " + mode);
        } else {
            // Any other type lands here, not just null, so video content that the SDK can share
            // gets this null-content error.
            error = "Must provide non-null content to share";
        }
        if (error != null) {
            Log.i(TAG, "share content rejected: " + error);
            intent.putExtra(FacebookActivity.EXTRA_ERROR, error);
        }
        if (shareCallback != null) {
            shareCallback.expectResult();
        }
        activity.startActivityForResult(intent, FacebookActivity.REQUEST_CODE_SHARE);
    }
}
