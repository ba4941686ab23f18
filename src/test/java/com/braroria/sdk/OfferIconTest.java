/*
 * Tests how the offer icon is placed and sized and how its showings are logged. It checks the
 * error logged when init has not run and the one for a bad unit type. On an hdpi screen it checks
 * the pixel size and margins from the bottom-right corner. Every showing of the uninstalled
 * campaign adds one to today's icon log.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import com.braroria.pororo.MainActivity;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.util.DateUtil;
import com.braroria.sdk.view.OfferIconView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The hdpi qualifier gives a density of 1.5, which all the dip-to-pixel numbers below assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class OfferIconTest {

    /**
     * Returns the latest message logged under the "Braroria" tag.
     */
    private static String lastError() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Braroria");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void showOfferConPlacesTheIconAndCountsEachShowing() throws Exception {
        // 201's app is installed, so the icon shows 202 and the log counts 202.
        Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"201\", \"identifier\": \"com.example.installed\"},"
                + " {\"ad_campaign_id\": \"202\", \"identifier\": \"com.example.other\"}]}");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called before startSdk, so it only logs the init error.
        BraroriaWrapper.showOfferCon(0, 0, Braroria.OFFER_ICON_SMALL);
        assertEquals("call Braroria.init() before showing OfferCon", lastError());

        Jobs.startSdk();
        // Unit type 2 is rejected and no icon is placed.
        BraroriaWrapper.showOfferConWithOptions(0, 0, Braroria.OFFER_ICON_SMALL, 2, Braroria.ICON_ALIGN_LEFT_TOP);
        assertEquals("Invalid unit type. Use 0 (px) or 1 (dip).", lastError());
        assertNull(Jobs.icon(game));

        // 80 dip at 10 and 20 dip from the bottom right corner, on a 1.5 density screen
        BraroriaWrapper.showOfferConWithOptions(10, 20, Braroria.OFFER_ICON_LARGE, 1, Braroria.ICON_ALIGN_RIGHT_BOTTOM);
        Jobs.await(() -> Jobs.icon(game) != null);
        OfferIconView icon = Jobs.icon(game);
        View frame = (View) icon.getParent();
        // 80 dip × 1.5 = 120 px; the margins of 10 and 20 dip become 15 and 30 px from the right
        // and bottom edges.
        assertEquals(120, icon.getWidth());
        assertEquals(frame.getWidth() - 120 - 15, icon.getLeft());
        assertEquals(frame.getHeight() - 120 - 30, icon.getTop());
        String today = DateUtil.getCurrentGMTDateString();
        assertEquals("{\"" + today + ":202\":1}", Preference.getOfferConLog(game));

        BraroriaWrapper.hideOfferCon();
        assertNull(Jobs.icon(game));

        // size: small, normal, any other negative, px, dip; each showing is counted
        int[][] sizes = {{Braroria.OFFER_ICON_SMALL, 0, 60}, {Braroria.OFFER_ICON_NORMAL, 0, 90}, {-7, 0, 60}, {50, 0, 50}, {50, 1, 75}};
        for (int[] size : sizes) {
            Braroria.getInstance().showOfferCon(game, 0, 0, size[0], size[1], Braroria.ICON_ALIGN_LEFT_TOP);
            Jobs.await(() -> Jobs.icon(game) != null && Jobs.icon(game).getWidth() == size[2]);
        }
        // One showing before the hide plus five in the loop gives 6; hiding does not reset the
        // count.
        assertEquals("{\"" + today + ":202\":6}", Preference.getOfferConLog(game));
    }
}
