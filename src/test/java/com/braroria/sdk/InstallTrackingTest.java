/*
 * Tests install tracking for kept campaigns. At game start, campaigns whose app is already
 * installed are reported in the connect call and dropped from the stored list. Later, a
 * package-added broadcast for a kept campaign's app reports it to app_installed and empties the
 * list.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {

    @Test
    public void installedAppsOfKeptCampaignsAreReportedAndForgotten() throws Exception {
        AdServer server = Jobs.server("{\"offers\": []}");
        Context context = RuntimeEnvironment.getApplication();
        // c1's package is not installed; c2's is installed through the shadow package manager just
        // below.
        Preference.addCampaign(context, "c1", "com.example.one");
        Preference.addCampaign(context, "c2", "com.example.two");
        PackageInfo two = new PackageInfo();
        two.packageName = "com.example.two";
        shadowOf(context.getPackageManager()).installPackage(two);

        Jobs.startGame();
        Jobs.await(() -> Preference.getCampaignList(context).size() == 1);
        // c2 is reported as installed on connect, and only c1 is still kept.
        assertEquals("[\"c2\"]", server.calls("/api/connect").get(0).params.get("ad_campaign_ids"));
        assertEquals("c1", Preference.getCampaignList(context).get(0).getCampaignId());

        // The first broadcast names a package no campaign keeps; only the second one matches c1.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.one")));
        Jobs.await(() -> Preference.getCampaignList(context).isEmpty());
        // Exactly one app_installed call was made, so the unrelated package triggered none.
        assertEquals(1, server.calls("/api/app_installed").size());
        assertEquals("[\"c1\"]", server.calls("/api/app_installed").get(0).params.get("ad_campaign_ids"));
    }
}
