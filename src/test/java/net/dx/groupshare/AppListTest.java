/*
 * Opens a category while no server runs and expects the empty view, its refresh text and only the
 * two padding rows. It then starts AppServerProcess and taps refresh. The first page of ten apps
 * must appear, along with the notes row's info text, install count, reason and icon. Two scrolls
 * to the end load the next page, bringing the total to 12 apps, among them the two game entries.
 * The server is stopped in finally.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dx.cye.app.AppListActivity;
import net.dx.cye.bean.PkgBundleItem;
import net.talrolor.utils.StringUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppListTest {

    @Test
    public void aCategoryShowsTheServersAppsAndTheRefreshLoadsThemOnceTheServerIsBack() throws Exception {
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN);
        phone.inputs("tap comm_top_iv_picture;tap ay_myself_tv_apps;tap 本周热榜");// 我的 → 推荐应用, no server
        AppListActivity screen = (AppListActivity) phone.top();
        ListView list = (ListView) screen.findViewById(R.id.ay_al_list);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ay_al_list_empty).getVisibility());
        assertEquals("网络不给力，点击刷新", ((TextView) screen.findViewById(R.id.refresh_tv)).getText().toString());
        // Two rows with no apps: only the paddings.
        assertEquals(2, list.getCount());// the paddings alone

        AppServerProcess server = new AppServerProcess();
        try {
            phone.input("tap refresh_tv");
            // Ten apps plus the two padding rows.
            assertEquals(10 + 2, list.getCount());// the category's first page
            PkgBundleItem notes = (PkgBundleItem) list.getItemAtPosition(1);
            assertEquals("记事本", notes.appName);
            View row = list.findViewWithTag("101");
            File apk = new File(server.work, "packages/com.example.notes_1.2.apk");
            // The info line joins the install count with the served APK's formatted size, so the
            // size follows the file on the server.
            assertEquals("23.5万次安装 | " + StringUtil.formatSize(apk.length()),
                    ((TextView) row.findViewById(R.id.item_al_info)).getText().toString());
            assertEquals("10万+人安装", ((TextView) row.findViewById(R.id.item_al_numbers)).getText().toString());
            assertEquals("推荐理由：记下每个灵感", ((TextView) row.findViewById(R.id.item_al_toast)).getText().toString());
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.item_al_icon)).getDrawable();
            // The top-left pixel of the server's icon file must match the drawn icon, which native
            // graphics mode decodes with real pixels.
            assertEquals(BitmapFactory.decodeFile(new File(server.work, "icons/101.png").getPath()).getPixel(0, 0),
                    icon.getBitmap().getPixel(0, 0));
            phone.inputs("scroll ay_al_list;scroll ay_al_list");// to the end, where the next page comes, and on to its end
            // The next page adds two apps: 12 apps plus the paddings.
            assertEquals(12 + 2, list.getCount());
            assertNotNull(Start.shown(list, "五子棋"));
            assertNotNull(Start.shown(list, "象棋"));
        } finally {
            server.stop();
        }
    }
}
