/*
 * Static bridge that Unity calls to reach one NtModuleImpl chosen at startup, while answering
 * device queries (carrier, network type, signal, version, memory) itself. appStartup must run
 * first: on the UI thread it caches the telephony and connectivity services and builds the
 * implementation from the ModuleType field, and until then the forwarding calls do nothing or
 * return a default. Results of asynchronous work go back to Unity through UnitySendMessage to the
 * object "NtModule", while the info getters return values directly. Some calls hop to the UI
 * thread with runOnUiThread and others run on the caller's thread, and all of them share the
 * static mModule.
 */
package com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NtModule
{
    /**
     * Assigned only inside appStartup and never cleared; it stays null if startup has not run, the
     * JSON failed to parse, or ModuleType matched neither known value.
     */
    private static NtModuleImpl     mModule;

    /**
     * Both managers are filled in lazily by appStartup and are null before it runs.
     */
    private static TelephonyManager     mTelephonyManager;
    private static ConnectivityManager  mConnectivityManager;

    /**
     * Public and written from outside this class; the getters only read these, so they read 0
     * until something assigns them.
     */
    public  static int  mBatteryPercent;
    public  static int  mWifiSignal;


    /**
     * Ignores its argument and always answers with an empty string.
     */
    public static String infoAppID(String param) { return ""; }

    public static void iapGetProductInfo(final String param)
    {
        if(mModule != null)
        {
            mModule.iapGetProductInfo(param);
        }
    }

    /**
     * Queues the purchase on the UI thread and returns true at once, before the purchase runs; the
     * implementation's own boolean result is discarded.
     */
    public static boolean iapBuyProduct(final String productID, final String orderSerial, final int gp)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mModule != null)
                {
                    mModule.iapBuyProduct(productID, orderSerial, gp);
                }
            }
        });

        return true;
    }

    public static void iapFinishOrder(final String transID, final int purchaseState)
    {
        if(mModule != null)
        {
            mModule.iapFinishOrder(transID, purchaseState);
        }
    }

    public static String iapGetPayInfo()
    {
        if(mModule != null)
        {
            return mModule.iapGetPayInfo();
        }

        return "";
    }

    /**
     * True only when there is an active network and its state is CONNECTED; a null active network
     * counts as offline.
     */
    private static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = manager.getActiveNetworkInfo();
        if (netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED)
        {
            return true;
        }
        return false;

    }

    /**
     * Runs on the UI thread; with no implementation it does nothing, otherwise it checks
     * connectivity before handing the option to the implementation.
     */
    public static void authLogin(final String option)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mModule != null)
                {
                    if(isNetworkAvailable(UnityPlayer.currentActivity))
                    {
                        mModule.authLogin(option);
                    }
                    else
                    {
                        // Offline, Unity still gets _OnLogin, carrying {"Error":"Login Failed"},
                        // so its login flow can finish; the exit dialog appears only if building
                        // that JSON throws.
                        try
                        {
                            JSONObject error = new JSONObject();
                            error.put("Error", "Login Failed");

                            UnityPlayer.UnitySendMessage("NtModule", "_OnLogin", error.toString());
                        }
                        catch(JSONException ex)
                        {
                            noNetAndExit();
                        }

                        // Logged on both offline branches, whether the error message or the dialog
                        // was used.
                        Log.w("Unity", "no internet..........");
                    }
                }
            }
        });
    }

    public static void authLogout(final String option)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mModule != null)
                {
                    mModule.authLogout(option);
                }
            }
        });
    }

    public static void authQuerySelfInfo(final String platform)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mModule != null)
                {
                    mModule.authQuerySelfInfo(platform);
                }
            }
        });
    }

    public static void authQueryFriendsInfo(final String platform)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mModule != null)
                {
                    mModule.authQueryFriendsInfo(platform);
                }
            }
        });

    }

    public static void infoUpdate(final String infoJsonString)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mModule != null)
                {
                    mModule.infoUpdate(infoJsonString);
                }
            }
        });
    }

    public static void infoShareLink(final String contentTitle, final String contentDescription,final String contentURL,final String images)
    {
        if(mModule != null)
        {
            mModule.infoShareLink(contentTitle, contentDescription, contentURL, images);
        }
    }

    public static void infoSharePhoto(final String contentTitle, final String photoPath)
    {
        if(mModule != null)
        {
            mModule.infoSharePhoto(contentTitle, photoPath);
        }
    }

    public static void infoInvite(String title, String message)
    {
        if(mModule != null)
        {
            mModule.infoInvite(title, message);
        }
    }

    public static int   infoGetInviteNum()
    {
        if(mModule != null)
        {
            return mModule.infoGetInviteNum();
        }

        return 0;
    }

    /**
     * Maps the subscriber ID to a carrier name by its leading digits; a missing telephony manager,
     * a null ID or an unmatched prefix leaves the empty string.
     */
    public static String    infoTelecomOper()
    {
        String operatorName = "";
        try
        {
            if (mTelephonyManager != null)
            {
                String IMSI = mTelephonyManager.getSubscriberId();///IMSI国际移动用户识别码
                if (IMSI != null)
                {
                    // Two prefixes share the first name and the next two map to one name each, so
                    // four prefixes give three possible names.
                    if (IMSI.startsWith("46000") || IMSI.startsWith("46002"))
                    {
                        operatorName = "中国移动";
                    }
                    else if (IMSI.startsWith("46001"))
                    {
                        operatorName = "中国联通";
                    }
                    else if (IMSI.startsWith("46003"))
                    {
                        operatorName = "中国电信";
                    }
                }
            }
        }
        catch (Exception e)
        {
            operatorName = "获取异常";
        }

        return operatorName;
    }

    /**
     * Classifies the active network by type and, for mobile, by subtype; no active network, other
     * network types and unlisted subtypes all leave "None".
     */
    public static String infoNetworkType()
    {
        String type = "None";

        try
        {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                switch (networkInfo.getType())
                {
                    case ConnectivityManager.TYPE_WIFI:
                        type = "Wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        switch (networkInfo.getSubtype())
                        {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                type = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                type = "4G";
                                break;
                        }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Unity", e.getMessage());
        }

        return type;
    }

    public static String    infoRegisterChannel()
    {
        if(mModule != null)
        {
            return mModule.infoRegisterChannel();
        }

        return "";
    }

    /**
     * Falls back to "0.0.1" only when the package lookup throws NameNotFoundException.
     */
    public static String infoAppVersion()
    {
        String version = "0.0.1";

        try
        {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return  version;
    }

    public static String infoAppPackageName()
    {
        return UnityPlayer.currentActivity.getPackageName();
    }

    public static int infoGetBatteryPercent()
    {
        return mBatteryPercent;
    }

    /**
     * Wi-Fi reports the externally set mWifiSignal; mobile reports an LTE dBm value; every other
     * case returns 0.
     */
    public static int infoGetSignal()
    {
        int signal = 0;

        try
        {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                switch (networkInfo.getType())
                {
                    case ConnectivityManager.TYPE_WIFI:
                    {
                        signal = mWifiSignal;
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE:
                    {
                        // Needs both the cached telephony manager and coarse location permission,
                        // because the cell list is read only under that permission; without either
                        // the result stays 0.
                        if(mTelephonyManager != null && ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            List<CellInfo> list = mTelephonyManager.getAllCellInfo();
                            // Returns the dBm of the first LTE entry in list order; if no entry is
                            // LTE the loop ends and 0 is returned.
                            for(CellInfo info : list)
                            {
                                if(info instanceof CellInfoLte)
                                {
                                   return ((CellInfoLte)info).getCellSignalStrength().getDbm();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Unity", e.getMessage());
        }

        return signal;
    }

    public static void appStartup(final String jsonOption)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // This guard makes startup happen once; later calls after a successful start are
                // ignored.
                if (mModule == null)
                {
                    if (mTelephonyManager == null)
                    {
                        mTelephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    }

                    if (mConnectivityManager == null)
                    {
                        mConnectivityManager = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    }

                    try
                    {
                        JSONObject jsonObj = new JSONObject(jsonOption);
                        // A missing ModuleType throws here, so no implementation is created and no
                        // _OnAppLoaded is sent; a later call can try again because mModule is
                        // still null.
                        String strType = jsonObj.getString("ModuleType");

                        // Matching is case-insensitive, so "at_internal" selects the same
                        // implementation.
                        if (strType.equalsIgnoreCase("AT_Internal"))
                        {
                            mModule = new NtModuleImpl_Internal();
                        } else if (strType.equalsIgnoreCase("AT_NGames"))
                        {
                            mModule = new NtModuleImpl_NGames();
                        }

                        // For an unrecognised type Unity still receives _OnAppLoaded with "{}", so
                        // loading can continue with no implementation; otherwise the
                        // implementation is responsible for reporting it.
                        if (mModule != null)
                            mModule.appStartup(jsonOption);
                        else
                            UnityPlayer.UnitySendMessage("NtModule", "_OnAppLoaded", "{}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void appShowExit()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mModule != null)
                {
                    mModule.appShowExit();
                }
            }
        });
    }

    public static boolean authIsGuest()
    {
        if(mModule != null)
        {
            return mModule.authIsGuest();
        }

        return false;
    }

    public static void authLogined(String platform, int isNewUser)
    {

    }

    public static void authBindAccount(String platform)
    {
        if(mModule != null)
        {
            mModule.authBindAccount(platform);
        }
    }

    public static void infoFBEvent(String event)
    {
        if(mModule != null)
        {
            mModule.infoFBEvent(event);
        }
    }

    public static void infoDungeonStart(int dungeonId)
    {

    }

    public static void infoDungeonFinish(int dungeonId, int state)
    {

    }

    /**
     * Returns the implementation's answer, or false when no implementation exists.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mModule != null)
        {
            return mModule.onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * These lifecycle hooks only forward to the implementation and do nothing before startup.
     */
    public static void onConfigurationChanged(Configuration newConfig)
    {
        if(mModule != null)
        {
            mModule.onConfigurationChanged(newConfig);
        }
    }

    public static void onResume()
    {
        if(mModule != null)
        {
            mModule.onResume();
        }
    }

    public static void onDestroy()
    {
        if(mModule != null)
        {
            mModule.onDestroy();
        }
    }

    /**
     * Shows an info dialog whose only button calls System.exit(0) and ends the process; here it is
     * reached from the UI-thread runnable in authLogin.
     */
    public static void noNetAndExit()
    {
        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("提示").setMessage("当前没有网络，确定退出游戏？").setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);
                    }
                }).show();
    }

    /**
     * Reads total RAM in megabytes from the first line of /proc/meminfo, returning 0 if the file
     * cannot be read.
     */
    public static long getTotalMemory()
    {
        long total = 0L;
        try
        {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // Takes the second whitespace-separated token, in kB, and divides by 1024 with integer
            // division: "MemTotal: 3900000 kB" gives 3808.
            total = Integer.valueOf(br.readLine().split("\\s+")[1]) / 1024;
            br.close();
        }
        catch (IOException e)
        {}
        return total;
    }

    /**
     * The button has no listener, so tapping it only dismisses the dialog.
     */
    public static void showDialog(String message)
    {
        AlertDialog dailog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .create();
        dailog.show();
    }
}
