/*
 * Saves a file, a user and an install record into their caches, then reads them back through newly
 * created singletons. This way the values must come from storage that outlives an instance, not
 * from an instance's memory. fresh() clears the static field named instance by reflection and
 * calls getInstance(Context) again. Removal is checked the same way, through a later instance.
 */
package net.dx.cye.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.lang.reflect.Field;

import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.InstallInfoBean;
import net.dx.cye.bean.UserInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {

    /**
     * The cache as a newly started app gets it: its singleton is dropped first.
     */
    @SuppressWarnings("unchecked")
    private static <C> C fresh(Class<C> type, Context ctx) throws Exception {
        // Each cache class must declare a static field named instance and a static
        // getInstance(Context). A rename fails here with NoSuchFieldException or
        // NoSuchMethodException.
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, null);
        return (C) type.getMethod("getInstance", Context.class).invoke(null, ctx);
    }

    @Test
    public void cachesKeepWhatTheySave() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();

        FileInfoBean file = new FileInfoBean("peer", "1");
        file.setName("a.txt");
        fresh(ShareFileCache.class, ctx).save(file);
        UserInfoBean user = new UserInfoBean();
        user.id = "u1";
        user.signature = "你好";
        fresh(UserInfoCache.class, ctx).save(user);
        fresh(InstallCache.class, ctx).save(new InstallInfoBean("com.example.a", "A", 3, "1.2", "7"));

        // The share cache keys an entry by the owner id and the file id joined with "->": "peer"
        // and "1" give "peer->1".
        assertEquals("a.txt", fresh(ShareFileCache.class, ctx).get("peer->1").getName());
        UserInfoCache users = fresh(UserInfoCache.class, ctx);
        assertEquals("你好", users.get("u1").signature);
        InstallCache installs = fresh(InstallCache.class, ctx);
        assertEquals(3, installs.get("com.example.a").versionCode);

        // Removal goes through these instances and is checked through later ones.
        users.remove("u1");
        installs.remove("com.example.a");
        assertNull(fresh(UserInfoCache.class, ctx).get("u1"));
        assertNull(fresh(InstallCache.class, ctx).get("com.example.a"));
    }
}
