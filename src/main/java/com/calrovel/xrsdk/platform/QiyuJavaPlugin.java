/*
 * Java side of the QiyuXRPlatform native library. It loads the library when the class is first
 * used, creates an assets folder under the app's private files directory and passes that path to
 * native code. It also reports free space on private storage volumes, the package of the top
 * running task and manifest meta-data values. The remaining methods forward typed key-value reads,
 * writes, save and delete to an ArchiveManager. Those forwarders only work after initArchive has
 * run; before that, getters return fixed fallbacks and the other calls do nothing.
 */
package com.calrovel.xrsdk.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class QiyuJavaPlugin {
    public static final String TAG = "QiyuJavaPlugin";
    private static final String QIYU_DLC_DIR = "assets";
    static {
        // Loading the library in the static initializer binds OnPrivateFilePathToJNI before the
        // constructor first calls it.
        System.loadLibrary("QiyuXRPlatform");
    }
    private Activity activityContext;
    private ArchiveManager archiveManager;
    public QiyuJavaPlugin(Activity activityContext) {
        Log.d(TAG, "Init");
        this.activityContext = activityContext;
        // Failures here, including a missing native symbol, are only logged, so construction still
        // succeeds without native code knowing the path.
        try {
            File appDir = new File(activityContext.getFilesDir().getPath(), QIYU_DLC_DIR);
            // The mkdirs result is ignored because an existing directory is also fine.
            appDir.mkdirs();
            OnPrivateFilePathToJNI(appDir.getPath());
        } catch (Exception e) {
            Log.e(TAG, "OnPrivateFilePathToJNI failed", e);
        }
    }

    /**
     * Sums free bytes over every readable mounted private volume, then subtracts the reserve and
     * clamps at zero. For example, volumes with 3 GiB and 0.5 GiB free give 2.5 GiB, while a
     * single volume with 0.5 GiB gives 0. If reflection throws partway, only the volumes added
     * before the failure count.
     */
    public long getPrivateFreeBytes() {
        StorageManager storageManager = activityContext.getSystemService(StorageManager.class);
        StorageStatsManager storageStatsManager = activityContext.getSystemService(StorageStatsManager.class);
        long freeBytesSize = 0;
        try {
            // Hidden volume APIs are reached through reflection
            Method volumesMethod = StorageManager.class.getDeclaredMethod("getVolumes");
            List<?> volumes = (List<?>) volumesMethod.invoke(storageManager);
            Class<?> clazz = Class.forName("android.os.storage.VolumeInfo");
            if (volumes != null && volumes.size() > 0) {
                for (Object volume : volumes) {
                    Method getTypeMethod = clazz.getMethod("getType");
                    int type = (int) getTypeMethod.invoke(volume);
                    Method isMountedReadableMethod = clazz.getMethod("isMountedReadable");
                    boolean isMountedReadable = (boolean) isMountedReadableMethod.invoke(volume);
                    Method getFsUuidMethod = clazz.getMethod("getFsUuid");
                    String uuid = (String) getFsUuidMethod.invoke(volume);
                    // type 1 is a private volume
                    if ((type == 1) && isMountedReadable) {
                        // The free space is looked up by filesystem UUID through the hidden
                        // getFreeBytes(String) method.
                        Method getFreeBytesMethod = storageStatsManager.getClass().getDeclaredMethod("getFreeBytes", String.class);
                        freeBytesSize += (long) getFreeBytesMethod.invoke(storageStatsManager, uuid);
                    }
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
        // Keep 1 GiB in reserve
        freeBytesSize -= 1024*1024*1024;
        if (freeBytesSize < 0)
            freeBytesSize = 0;
        return freeBytesSize;
    }

    public String getTopActivityPackageName() {
        ActivityManager am = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first running task is requested, and an empty string means no top activity
        // could be read.
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
        if (rti != null && !rti.isEmpty() && rti.get(0).topActivity != null) {
            return rti.get(0).topActivity.getPackageName();
        }
        return "";
    }

    /**
     * Returns an empty string when the package lookup fails or the manifest has no meta-data.
     */
    public String getMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = activityContext
                    .getApplicationContext()
                    .getPackageManager()
                    .getApplicationInfo(activityContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        if (appInfo == null || appInfo.metaData == null)
            return "";
        // Bundle.getString returns null when the key is missing or not stored as a string.
        return appInfo.metaData.getString(key);
    }

    public void initArchive() {
        // Calling this again does nothing once a manager exists, and a null activity leaves the
        // archive unavailable.
        if (activityContext != null && archiveManager == null) {
            archiveManager = new ArchiveManager(activityContext);
        }
    }

    public float getFloat(String key, float defaultValue) {
        // Before initArchive this returns -1 rather than defaultValue, so the caller cannot tell
        // it apart from a stored -1.
        if (archiveManager == null)
            return -1;
        return archiveManager.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        if (archiveManager == null)
            return -1;
        return archiveManager.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (archiveManager == null)
            return false;
        return archiveManager.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        if (archiveManager == null)
            return -1;
        return archiveManager.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        // Before initArchive this returns an empty string, not defaultValue.
        if (archiveManager == null)
            return "";
        return archiveManager.getString(key, defaultValue);
    }

    public boolean hasKey(String key) {
        if (archiveManager == null)
            return false;
        return archiveManager.hasKey(key);
    }

    public void save() {
        // Before initArchive, writes, saves and deletes are silently dropped.
        if (archiveManager == null)
            return ;
        archiveManager.save();
    }

    public void deleteAll() {
        if (archiveManager == null)
            return ;
        archiveManager.deleteAll();
    }

    public void deleteKey(String key) {
        if (archiveManager == null)
            return ;
        archiveManager.deleteKey(key);
    }

    public void setFloat(String key, float value) {
        if (archiveManager == null)
            return ;
        archiveManager.setFloat(key, value);
    }

    public void setInt(String key, int value) {
        if (archiveManager == null)
            return ;
        archiveManager.setInt(key, value);
    }

    public void setBoolean(String key, boolean value) {
        if (archiveManager == null)
            return ;
        archiveManager.setBoolean(key, value);
    }

    public void setLong(String key, long value) {
        if (archiveManager == null)
            return ;
        archiveManager.setLong(key, value);
    }

    public void setString(String key, String value) {
        if (archiveManager == null)
            return ;
        archiveManager.setString(key, value);
    }

    /**
     * Implemented in the QiyuXRPlatform library and called once per constructor with the assets
     * directory path.
     */
    public native static void OnPrivateFilePathToJNI(String appDir);
}
