/*
 * Plain Activity base that AccountManagementActivity extends, adding no behavior.
 */
package com.weldavel.game321sdk;

import android.app.Activity;

public class BaseActivity extends Activity {

}
