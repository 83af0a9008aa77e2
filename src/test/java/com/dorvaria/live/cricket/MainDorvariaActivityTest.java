/*
 * Robolectric tests that drive MainDorvariaActivity against a local HTTP server with a /geo
 * endpoint answering a country and a /feed endpoint answering a JSON feed. Before each test, the
 * two endpoint URLs are put in the ipinfo.url and feed.url system properties. A test first changes
 * the country, the status codes or feed keys, then starts the activity and pumps the main looper
 * until the spinner hides. Clicks are checked through the intents they start.
 */
package com.dorvaria.live.cricket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainDorvariaActivityTest {

    private HttpServer server;
    /**
     * Country code that /geo reports; the handler reads it on each request, so a test can change
     * it between two starts.
     */
    private String country = "IN";
    /**
     * Status codes that /geo and /feed answer with; a test sets 500 to make that call fail.
     */
    private int geoStatus = 200, feedStatus = 200;
    /**
     * A count of 0 lets /geo answer at once; a test that swaps in a count of 1 holds the answer
     * until countDown, or for at most 10 seconds.
     */
    private CountDownLatch geoRelease = new CountDownLatch(0);
    /**
     * Served as text on each /feed request, so keys a test puts after startServer still reach the
     * activity.
     */
    private final JSONObject feed = new JSONObject();
    private MainDorvariaActivity activity;

    @Before
    public void startServer() throws Exception {
        // Defaults: the country list "PK,IN" contains the default country IN, the ad limit is zero
        // and both ad IDs are empty.
        feed.put("mulki_list", "PK,IN").put("fb_ads_max_limit", 0).put("show_admob_outside_mulki_list", "false")
                .put("google_id", "").put("facebook_id", "");
        for (int i = 1; i <= 8; i++) feed.put("server" + i + "_text", "Live " + i).put("server" + i + "_value", "https://live.example/" + i);
        // Port 0 makes the system pick a free port, which is read back when building the address
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geo", exchange -> {
            try {
                geoRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the answer.
                Thread.currentThread().interrupt();
            }
            answer(exchange, geoStatus, "{\"country\":\"" + country + "\"}");
        });
        server.createContext("/feed", exchange -> answer(exchange, feedStatus, feed.toString()));
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ipinfo.url", address + "/geo");
        System.setProperty("feed.url", address + "/feed");
    }

    /**
     * The declared length is the UTF-8 byte count, which can differ from the string's character
     * count.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port; each test gets a new server on a new port.
        server.stop(0);
    }

    /**
     * Up to 500 rounds of about 20 ms, so roughly 10 seconds; each round runs pending main-looper
     * tasks so results posted from other threads get handled. On timeout it just returns and
     * leaves the failure to the assertions.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The spinner is taken as the ninth child, index 8, of the main layout, so this depends on
     * that child order.
     */
    private View spinner() {
        return ((RelativeLayout) activity.findViewById(R.id.relativelayout_id)).getChildAt(8);
    }

    private void startAndReadFeed() throws InterruptedException {
        activity = Robolectric.buildActivity(MainDorvariaActivity.class).setup().get();
        idleUntil(() -> spinner().getVisibility() == View.GONE);
    }

    private Button button(int n) {
        // Looks up the ids btnid1 to btnid8 by name at run time.
        return activity.findViewById(activity.getResources().getIdentifier("btnid" + n, "id", activity.getPackageName()));
    }

    private String buttonText(int n) {
        return button(n).getText().toString();
    }

    private Intent click(int n) throws InterruptedException {
        button(n).performClick();
        // getNextStartedActivity removes the intent it returns, so the next click only sees the
        // activity that click started.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensWebview(Intent intent, String link) {
        assertEquals(MyWebview.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("link"));
    }

    @Test
    public void startShowsEightButtonsAndSpinnerUntilFeedIsRead() throws Exception {
        // Holds the /geo answer so the screen can be checked before any reply arrives.
        geoRelease = new CountDownLatch(1);
        activity = Robolectric.buildActivity(MainDorvariaActivity.class).setup().get();
        for (int i = 1; i <= 8; i++) assertEquals(View.VISIBLE, button(i).getVisibility());
        assertTrue(spinner() instanceof ProgressBar);
        assertEquals(View.VISIBLE, spinner().getVisibility());
        geoRelease.countDown();
        idleUntil(() -> spinner().getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner().getVisibility());
    }

    @Test
    public void feedDecidesButtonTextsByCountry() throws Exception {
        startAndReadFeed();
        for (int i = 1; i <= 8; i++) assertEquals("Live " + i, buttonText(i));
        // US is not in "PK,IN", and for the second start the test expects the "Page" labels
        // instead of the feed's texts.
        country = "US";
        startAndReadFeed();
        for (int i = 1; i <= 8; i++) assertEquals("Page " + i, buttonText(i));
    }

    @Test
    public void failedGeoIpStillReadsFeedLiveForAll() throws Exception {
        geoStatus = 500;
        // The country list becomes the literal text "mulki_list", so it holds no real code; with
        // /geo failing too, the live texts are still expected.
        feed.put("mulki_list", "mulki_list");
        startAndReadFeed();
        assertEquals("Live 5", buttonText(5));
    }

    @Test
    public void failedFeedShowsAppErrorAndBundledPages() throws Exception {
        // With the feed failing, the test expects an error toast and the bundled page address for
        // button 2.
        feedStatus = 500;
        startAndReadFeed();
        assertEquals("App Error!", ShadowToast.getTextOfLatestToast());
        assertEquals("Page 2", buttonText(2));
        assertOpensWebview(click(2), "https://apphost.example/pages/page2.html");
    }

    @Test
    public void buttonOutsideListOpensBundledPageInWebview() throws Exception {
        country = "US";
        startAndReadFeed();
        Intent intent = click(3);
        assertOpensWebview(intent, "https://apphost.example/pages/page3.html");
        MyWebview webview = Robolectric.buildActivity(MyWebview.class, intent).setup().get();
        // The WebView is read as the first child of the content view that MyWebview fills.
        WebView view = (WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://apphost.example/pages/page3.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void liveButtonsFollowTheirValues() throws Exception {
        // Two special values: "SHARINGCARING" should open a share chooser whose text holds the
        // package name, and a value containing DIROPENATIVE should open ACTION_VIEW on that
        // address.
        feed.put("server2_value", "SHARINGCARING").put("server3_value", "https://native.example/DIROPENATIVE");
        startAndReadFeed();
        assertOpensWebview(click(1), "https://live.example/1");
        Intent chooser = click(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
        Intent view = click(3);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://native.example/DIROPENATIVE", view.getDataString());
    }

    @Test
    public void p3gButtonOpensSignedLinkThatExpiresInAnHour() throws Exception {
        // Comma-separated fields: marker, base, channel, secret, token name and seconds valid
        // (3600).
        feed.put("server4_value", "P3GCHNLDATALINK,https://stream.example/live/,ch1.m3u8,s3cret,token,3600");
        startAndReadFeed();
        String link = click(4).getStringExtra("link");
        String prefix = "https://stream.example/live/ch1.m3u8?token=";
        assertTrue(link, link.startsWith(prefix));
        // Adding 9 skips the nine characters of "&expires=".
        long expires = Long.parseLong(link.substring(link.indexOf("&expires=") + 9));
        // Allows up to 60 seconds between signing and this check.
        assertTrue(Math.abs(expires - System.currentTimeMillis() / 1000 - 3600) < 60);
        // Recomputes md5(secret + channel + expires) as a hex string zero-padded to 32 digits, the
        // same way DataEncryptUtils signs.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("s3cret" + "ch1.m3u8" + expires).getBytes(StandardCharsets.UTF_8));
        assertEquals(prefix + String.format("%032x", new BigInteger(1, md5)) + "&expires=" + expires, link);
    }

    @Test
    public void linksOpenAfterGoogleFacebookGoogleAds() throws Exception {
        // With both ad IDs set and a Facebook limit of 1, each ad class here loads at once and
        // closes at once when shown, so all three clicks must still reach their links.
        feed.put("google_id", "ca-app-1").put("facebook_id", "fb-1").put("fb_ads_max_limit", 1);
        startAndReadFeed();
        for (int i = 1; i <= 3; i++) assertOpensWebview(click(i), "https://live.example/" + i);
    }

    @Test
    public void privacyMenuOpensPrivacyPage() throws Exception {
        startAndReadFeed();
        // The PopupMenu only supplies an empty Menu to fill; the spinner is just an anchor view.
        Menu menu = new PopupMenu(activity, spinner()).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.privacy_menu)));
        assertOpensWebview(shadowOf(activity).getNextStartedActivity(), "https://apphost.example/pages/privacy.html");
    }
}
