package com.zenrelin.player.ui;

import android.content.Intent;

import com.zenrelin.player.AppCase;
import com.zenrelin.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppCase {

    /** Job 1 and 2: first start shows the notice over the bundled sample sources; agreeing is remembered. */
    @Test public void job1_firstRunNoticeAgree_job2_sampleSources() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(dialog());
        assertTrue(dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString().contains("同意"));
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().getSharedPreferences("xptv", 0).getBoolean("agreed", false));
        assertTrue(new java.io.File(app().getFilesDir(), "sources.json").exists());
        waitUntil("live tabs", () -> text(a.findViewById(R.id.tabs)).contains("新闻"));
        assertNotNull(find(a.findViewById(R.id.grid), "示例新闻台"));
    }

    @Test public void job1_declineCloses() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertFalse(app().getSharedPreferences("xptv", 0).getBoolean("agreed", false));
    }
}
