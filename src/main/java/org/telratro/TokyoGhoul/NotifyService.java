/*
 * Subclass of the JPush message receiver adding no overrides.
 */
package org.telratro.TokyoGhoul;

import cn.jpush.android.service.JPushMessageReceiver;

public class NotifyService extends JPushMessageReceiver{
}
