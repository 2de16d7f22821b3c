package com.zenrelin.player.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrelin.player.App;
import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;
import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.PlaybackPrefs;
import com.zenrelin.player.core.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.net.URLEncoder;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppCase {

    /** A 4x3 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAADElEQVR4XmNgIAoAAAAnAAEzgoQbAAAAAElFTkSuQmCC");

    /** Job 24: Settings from the drawer; a switch, a choice, the intro skip, the proxy and the video cache reach where the code reads them. */
    @Test public void job24_settingsFromDrawer() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_menu).performClick();
        idle();
        main.findViewById(R.id.drawer_settings).performClick();
        idle();
        SettingsActivity st = next(main, SettingsActivity.class);
        View box = st.findViewById(R.id.st_container);

        click(box, "自动连播：开");
        assertFalse(PlaybackPrefs.autoNext(st));
        assertNotNull(find(box, "自动连播：关"));

        click(box, "播放缓冲：均衡");
        pick(2);
        assertEquals(PlaybackPrefs.BUFFER_LARGE, PlaybackPrefs.bufferPreset(st));
        assertNotNull(find(box, "播放缓冲：大缓冲（抗卡顿）"));

        click(box, "跳过片头：关");
        type("90");
        assertEquals(90, PlaybackPrefs.introSkip(st));
        assertNotNull(find(box, "跳过片头：90 秒"));

        // The proxy prefix is saved and CoverLoader falls back to it when the direct fetch gives no image.
        String proxy = url("/proxy?u=");
        click(box, "封面代理：关");
        type(proxy);
        assertEquals(proxy, Prefs.imgProxyBase(st));
        assertEquals("已启用封面代理", toast());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        routes.put("/proxy", new MockResponse().setBody(new okio.Buffer().write(PNG)));
        assertNotNull(App.covers().fetchBitmap(url("/gone.png"), null, 160));
        String via = "/proxy?u=" + URLEncoder.encode(url("/gone.png"), "UTF-8");
        assertTrue(seen.stream().anyMatch(r -> r.getPath().equals(via)));

        // A leftover folder in the video cache that SimpleCache's own scan keeps: only the clear removes it.
        File seg = new File(PlaybackCache.dir(st), "seg.part/0.ts");
        assertTrue(seg.getParentFile().mkdirs() && seg.createNewFile());
        click(box, "清除视频缓存");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("视频缓存已清空", toast());
        assertFalse(seg.exists());

        click(box, "离线缓存");
        next(st, OfflineActivity.class);

        st.findViewById(R.id.st_back).performClick();
        assertTrue(st.isFinishing());
    }

    /** Picks an item of the open single-choice dialog. */
    private static void pick(int i) {
        ListView lv = dialog().getListView();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        idle();
    }

    /** Types into the open dialog's field and saves. */
    private static void type(String s) {
        EditText et = editText(dialog().getWindow().getDecorView());
        et.setText(s);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

}
