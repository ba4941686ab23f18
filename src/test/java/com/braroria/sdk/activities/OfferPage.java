package com.braroria.sdk.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braroria.sdk.Jobs;
import com.braroria.sdk.view.OfferView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Test helper: the offer page opened from the icon, its HTML read from the stand-in and played
 * to the WebViewClient and WebChromeClient that OfferView set, as a WebView would.
 */
final class OfferPage {
    final OfferViewActivity activity;
    final OfferView view;
    final WebView webView;
    /**
     * Filled by load() with the page's hrefs, unescaped and in document order.
     */
    final List<String> links = new ArrayList<String>();
    String url;

    private OfferPage(OfferViewActivity activity) {
        this.activity = activity;
        // The OfferView is the first child of the content frame.
        view = (OfferView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = view.getWebView();
    }

    /** Taps the offer icon over the game and builds the page from the Intent the tap started. */
    static OfferPage open(Activity game) {
        Jobs.await(() -> Jobs.icon(game) != null);
        Jobs.icon(game).performClick();
        // The icon tap starts the offer page from the game; that Intent is taken here.
        return of(shadowOf(game).getNextStartedActivity());
    }

    /** Builds the page from the Intent; load() or fail() then plays its loading. */
    static OfferPage of(Intent intent) {
        return new OfferPage(Robolectric.buildActivity(OfferViewActivity.class, intent).setup().get());
    }

    /** Waits for the page's URL to be loaded; the page's own scripts load javascript: URLs. */
    private String awaitUrl() {
        // getLastLoadedUrl is null before any load, hence String.valueOf. javascript: URLs are
        // passed over.
        Jobs.await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("http"));
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Plays a load that fails, as a WebView does: started, error, finished. */
    void fail() {
        url = awaitUrl();
        // The order a WebView uses on failure: started, error, finished.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // onPageStarted shows the spinner, and it is cleared before any looper run steps it.
        Jobs.stopSpinner(activity);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** Plays the load of the page's HTML to the clients. */
    void load() throws IOException {
        url = awaitUrl();
        String html;
        // Fetches the page over HTTP from the server the test started.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        Jobs.stopSpinner(activity);
        // Non-greedy and without DOTALL: only a title on one line is found, and only the first.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (title.find()) {
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, unescape(title.group(1)));
        }
        // Only double-quoted href values on one line are collected.
        Matcher link = Pattern.compile("href=\"(.*?)\"").matcher(html);
        links.clear();
        while (link.find()) {
            links.add(unescape(link.group(1)));
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** Follows the page's link to mcgapp:///action. */
    void follow(String action) {
        for (String link : links) {
            // The "?" is required, so an action link without a query never matches, and the first
            // match wins.
            if (link.startsWith("mcgapp:///" + action + "?")) {
                go(link);
                return;
            }
        }
        throw new AssertionError("no link to " + action + " in " + links);
    }

    /** Navigates the page to url, as a tap on a link to it does. */
    void go(String url) {
        // The return value is ignored, because the client itself starts whatever the URL leads to.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        Jobs.stopSpinner(activity);
    }

    private static String unescape(String html) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
