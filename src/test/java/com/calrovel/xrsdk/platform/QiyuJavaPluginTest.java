/*
 * Robolectric tests for QiyuJavaPlugin, where each test gets a freshly set-up Activity and a
 * plugin built on it, then checks one behavior through the plugin's public methods. Storage
 * volumes come from a static list in a custom StorageManager shadow, and free space per volume is
 * registered with the StorageStatsManager shadow under that volume's UUID. The archive tests call
 * initArchive before the other archive methods, except one that checks what happens without it.
 * Writes only count after save, and a later plugin on the same activity reads the same saved
 * values.
 */
package com.calrovel.xrsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The Config line installs ShadowVolumes in place of Robolectric's StorageManager shadow for every
 * test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QiyuJavaPluginTest.ShadowVolumes.class)
public class QiyuJavaPluginTest {
    private static final long GIB = 1024L * 1024 * 1024;
    /**
     * The first test calls nothing on the plugin, so it expects the assets directory to exist once
     * this construction has run.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final QiyuJavaPlugin plugin = new QiyuJavaPlugin(activity);

    /** Robolectric leaves StorageManager.getVolumes() unshadowed; this gives the test's volumes. */
    @Implements(StorageManager.class)
    public static class ShadowVolumes extends ShadowStorageManager {
        /**
         * Static and assigned directly by a test; only the free-bytes test sets it.
         */
        static List<VolumeInfo> volumes;

        @Implementation
        protected List<VolumeInfo> getVolumes() {
            // Returns the list unfiltered, so any choice by type or state is made by the plugin.
            return volumes;
        }
    }

    @Test
    public void startCreatesAssetsDirectory() {
        assertTrue(new File(activity.getFilesDir(), "assets").isDirectory());
    }

    @Test
    public void privateFreeBytesCountsMountedPrivateVolumesLessReserve() {
        StorageStatsManager stats = activity.getSystemService(StorageStatsManager.class);
        UUID privateUuid = UUID.randomUUID();
        ShadowVolumes.volumes = Arrays.asList(
                volume(VolumeInfo.TYPE_PRIVATE, VolumeInfo.STATE_MOUNTED, privateUuid, 3 * GIB),
                volume(VolumeInfo.TYPE_PUBLIC, VolumeInfo.STATE_MOUNTED, UUID.randomUUID(), 5 * GIB),
                volume(VolumeInfo.TYPE_PRIVATE, VolumeInfo.STATE_UNMOUNTED, UUID.randomUUID(), 5 * GIB));
        assertEquals(2 * GIB, plugin.getPrivateFreeBytes());

        // Free space drops to 512 MiB, below the 1 GiB reserve; the expected 0 rather than -512
        // MiB shows the result is held at zero.
        shadowOf(stats).setStorageDeviceFreeAndTotalBytes(privateUuid, 512L * 1024 * 1024, 8 * GIB);
        assertEquals(0, plugin.getPrivateFreeBytes());
    }

    /**
     * Registers the free bytes under the UUID with a fixed 8 GiB total, then builds a volume
     * carrying that same UUID as its id and fsUuid.
     */
    private VolumeInfo volume(int type, int state, UUID uuid, long freeBytes) {
        shadowOf(activity.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(uuid, freeBytes, 8 * GIB);
        VolumeInfo volume = new VolumeInfo(uuid.toString(), type, null, null);
        volume.state = state;
        volume.fsUuid = uuid.toString();
        return volume;
    }

    @Test
    public void topActivityPackageNameIsTopTasksPackage() {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // With no tasks set, the answer is an empty string, not null.
        assertEquals("", plugin.getTopActivityPackageName());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(am).setTasks(Collections.singletonList(task));
        assertEquals("com.example.game", plugin.getTopActivityPackageName());
    }

    @Test
    public void metaDataReadsManifestString() {
        // A meta-data key missing from the manifest also gives an empty string.
        assertEquals("", plugin.getMetaData("server"));

        Bundle metaData = new Bundle();
        metaData.putString("server", "eu-1");
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("eu-1", plugin.getMetaData("server"));
    }

    @Test
    public void archiveValuesAreReadBackByALaterPlugin() {
        plugin.initArchive();
        plugin.setFloat("f", 1.5f);
        plugin.setInt("i", 7);
        plugin.setBoolean("b", true);
        plugin.setLong("l", 1L << 40);
        plugin.setString("s", "level 3");
        plugin.save();

        // A second plugin reads every value, so the data lives in stored preferences rather than
        // in the first plugin object.
        QiyuJavaPlugin later = new QiyuJavaPlugin(activity);
        later.initArchive();
        assertEquals(1.5f, later.getFloat("f", 0f), 0f);
        assertEquals(7, later.getInt("i", 0));
        assertTrue(later.getBoolean("b", false));
        assertEquals(1L << 40, later.getLong("l", 0L));
        assertEquals("level 3", later.getString("s", ""));
        // An absent key returns the caller's default.
        assertEquals(9, later.getInt("absent", 9));
    }

    @Test
    public void archiveKeysAreDeletedOnSave() {
        plugin.initArchive();
        plugin.setInt("a", 1);
        plugin.setInt("b", 2);
        // Before save the staged writes are not visible to hasKey.
        assertFalse(plugin.hasKey("a"));
        plugin.save();
        assertTrue(plugin.hasKey("a"));

        plugin.deleteKey("a");
        plugin.save();
        assertFalse(plugin.hasKey("a"));
        assertTrue(plugin.hasKey("b"));

        plugin.deleteAll();
        plugin.save();
        assertFalse(plugin.hasKey("b"));
    }

    @Test
    public void archiveBeforeInitAnswersFixedValues() {
        // Before initArchive the getters ignore the given default: getInt gives -1 and getString
        // gives "".
        assertEquals(-1, plugin.getInt("i", 5));
        assertEquals("", plugin.getString("s", "x"));
        plugin.setInt("i", 5);
        plugin.save();

        // The set and save above never reached storage, so "i" is still absent after init.
        plugin.initArchive();
        assertFalse(plugin.hasKey("i"));
    }
}
