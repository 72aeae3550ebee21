/*
 * Holds one shared Context for two jobs: checking whether the app may write system settings, and
 * opening the system page that grants this. setContext must come before either call, since both
 * use the stored context.
 */
package org.cyveria.mirror.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class MirrorPermissionManager {
    private static MirrorPermissionManager instance;
    private Context mContext;

    private static final Object mLock = new Object();

    private MirrorPermissionManager() {

    }

    public static MirrorPermissionManager getInstance() {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new MirrorPermissionManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * 是否有修改系统设置的权限
     */
    public boolean hasWriteSettingsPermission() {
        // Before Android 6.0 write access is decided at install time, so a runtime check is needed
        // only from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(mContext);
        }
        return true;
    }

    /**
     * 打开系统设置页面，申请修改系统设置的权限
     */
    public void applyWriteSettingsPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        // Needed because the stored context may be an Application rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("wifi", "applyWriteSettingsPermission");
        mContext.startActivity(intent);
    }
}
