// Stand-in for the Facebook SDK's base of everything a share dialog can show.
package com.facebook.share.model;

public abstract class ShareContent {
}
