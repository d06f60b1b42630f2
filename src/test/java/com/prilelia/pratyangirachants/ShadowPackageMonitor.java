/*
 * Gives the internal PackageMonitor's register an empty body, so when ShareActionProvider asks for
 * a package monitor under Robolectric nothing is registered and no package changes ever arrive.
 */
package com.prilelia.pratyangirachants;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric at sdk 35 cannot register a package monitor, which
 * ShareActionProvider asks for; a device does it, so here it is left out.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}
}
