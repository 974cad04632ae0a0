/*
 * Wraps the Facebook SDK calls a game needs: link and photo sharing, login with the public_profile
 * and email permissions, game requests, and profile picture lookup. Each dialog or login call
 * registers the caller's callback with the CallbackManager obtained at construction. Those
 * callbacks are only reached when the host activity forwards its activity results through
 * onActivityResult. getInstance builds a new helper per call, tied to the given activity.
 * facebookLogin works differently: it launches LoginActivity for a result instead of calling the
 * SDK directly.
 */
package com.weldavel.game321sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.weldavel.common.facebook.CallbackManagerFactory;
import com.weldavel.game321sdk.LoginActivity;
import com.weldavel.analytics.utils.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookSocialHelper {
	private CallbackManager mCallBackManager;
	private Activity mActivity;

	/**
	 * Read permissions requested by login, filled by an instance initializer in an anonymous
	 * ArrayList subclass.
	 */
	private final static List<String> PERMISSIONS = new ArrayList<String>() {
		{
			add("public_profile");
			add("email");
		}
	};

	private FacebookSocialHelper(Activity activity) {
		mActivity = activity;
		mCallBackManager = CallbackManagerFactory.getInstance();
	}

	/**
	 * Returns a fresh helper on every call rather than a cached one, so each helper holds the
	 * activity passed in.
	 */
	public static FacebookSocialHelper getInstance(Activity activity) {
		return new FacebookSocialHelper(activity);
	}

	/**
	 * Opens a feed-mode share dialog for the link at url, with content as its quote. When the
	 * dialog cannot show link content, nothing is displayed and cb is not called here.
	 */
	public void share(String url, String content, FacebookCallback<Sharer.Result> cb) {
		ShareDialog shareDialog = new ShareDialog(mActivity);
		shareDialog.registerCallback(mCallBackManager, cb);
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
			contentBuilder.setQuote(content).setContentUrl(Uri.parse(url));
			shareDialog.show(contentBuilder.build(), ShareDialog.Mode.FEED);
		}
	}

	/**
	 * Decodes the image file at path into a bitmap and shares it as a single photo. Any failure,
	 * including running out of memory while decoding, reaches cb as onError with a null exception,
	 * and the stream is closed in every case.
	 */
	public void shareImage(String path, FacebookCallback<Sharer.Result> cb) {
		LogUtil.d("NgamesSdk", "shareImage");
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four, so a 1000 by 1000 image needs
			// about 2 MB rather than 4 MB, at the cost of the alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
			ShareDialog shareDialog = new ShareDialog(mActivity);
			shareDialog.registerCallback(mCallBackManager, cb);
			if (ShareDialog.canShow(SharePhotoContent.class)) {
				SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bmp).build();
				SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
				shareDialog.show(photoContent);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			LogUtil.d("NgamesSdk", "shareImage OutOfMemoryError");
			if (cb != null) {
				cb.onError(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("NgamesSdk", "shareImage Exception");
			if (cb != null) {
				cb.onError(null);
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts login with PERMISSIONS and registers cb. The outcome only arrives once
	 * onActivityResult is forwarded, so registering after starting still reaches cb.
	 */
	public void login(FacebookCallback<LoginResult> cb) {
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.setDefaultAudience(loginManager.getDefaultAudience());
		loginManager.setLoginBehavior(loginManager.getLoginBehavior());
		loginManager.logInWithReadPermissions(mActivity, PERMISSIONS);
		loginManager.registerCallback(mCallBackManager, cb);
	}

	public void invite(FacebookCallback<GameRequestDialog.Result> facebookCallback, String title, String message) {
		GameRequestDialog gameRequestDialog = new GameRequestDialog(mActivity);
		GameRequestContent gameRequestContent = new GameRequestContent.Builder().setTitle(title).setMessage(message).build();
		gameRequestDialog.registerCallback(mCallBackManager, facebookCallback);
		gameRequestDialog.show(gameRequestContent);
	}

	/**
	 * Returns the current profile's picture URI as a string for the given size. It returns null
	 * when there is no current profile or the SDK gives no URI.
	 */
	public String getFacebookUserPictureUri(int pixel, int height) {
		Profile profile = Profile.getCurrentProfile();
		String path = null;
		if (profile != null) {
			Uri uri = profile.getProfilePictureUri(pixel, height);
			if (uri != null) {
				path = uri.toString();
			}
		}
		return path;
	}

	/**
	 * Must be called from the host activity's onActivityResult; returns whether the
	 * CallbackManager consumed the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mCallBackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Launches LoginActivity with the extra type set to 1 under request code 54207, so the
	 * caller's activity receives the outcome in its own onActivityResult.
	 */
	public static void facebookLogin(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 54207);
	}
}
