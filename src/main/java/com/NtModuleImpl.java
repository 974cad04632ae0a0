/*
 * Default implementation behind NtModule: each hook is empty or returns an empty value (false, 0,
 * ""), except three that answer Unity straight away. Startup reports _OnAppLoaded, logout reports
 * _OnLogout and the exit request reports _OnNeedQuit, so Unity gets a reply even where a subclass
 * adds nothing. Subclasses override only the calls they support.
 */
package com;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

class NtModuleImpl
{
    public NtModuleImpl()
    {
    }

    public boolean      onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public void         onConfigurationChanged(Configuration newConfig)
    {

    }

    public void onResume() { }
    public void onDestroy() { }

    public void         iapGetProductInfo(String products)
    {

    }

    /**
     * Returns false, though NtModule discards this value and always reports true to Unity.
     */
    public boolean      iapBuyProduct(String productID, String orderSerial, int gp)
    {
        return false;
    }

    public void         iapFinishOrder(String transID, int purchaseState)
    {

    }

    public String       iapGetPayInfo()
    {
        return "";
    }

    public void         authLogin(String Option)
    {

    }

    /**
     * Sends an empty payload; Unity is told logout finished without any platform action.
     */
    public void         authLogout(String Option)
    {
        UnityPlayer.UnitySendMessage("NtModule", "_OnLogout", "");
    }

    public boolean      authIsGuest()
    {
        return false;
    }

    public void         authQuerySelfInfo(String platfrom)
    {

    }

    public void         authQueryFriendsInfo(String platfrom)
    {

    }

    public void         authBindAccount(String platform)
    {

    }

    public void         infoUpdate(String infoJsonString)
    {

    }

    public void         infoShareLink(String contentTitle, String contentDescription, String contentURL, String images)
    {

    }

    public void         infoSharePhoto(String contentTitle, String photoPath)
    {

    }

    public void         infoInvite(String title, String message)
    {

    }

    public int          infoGetInviteNum()
    {
        return 0;
    }

    public String       infoRegisterChannel()
    {
        return "";
    }

    public void         infoFBEvent(String event)
    {

    }

    /**
     * NtModuleImpl_Internal does not override this, so it reports loading complete immediately and
     * ignores jsonOption.
     */
    public void         appStartup(String jsonOption)
    {
        UnityPlayer.UnitySendMessage("NtModule", "_OnAppLoaded", "{}");
        Log.d("Unity", "appStartup");
    }

    /**
     * Only asks Unity to quit; showing any exit dialog is left to the game.
     */
    public void         appShowExit()
    {
        UnityPlayer.UnitySendMessage("NtModule", "_OnNeedQuit", "");
    }
}
