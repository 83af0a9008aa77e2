/*
 * Shows eight link buttons whose labels and targets come either from bundled string resources or
 * from a JSON feed, and opens the chosen link in MyWebview, a share sheet or an external viewer.
 * onCreate compares the clock with a fixed parsed date. Before it, only bundled texts are shown.
 * After it, the device country is looked up, then the feed is fetched, and the country and the
 * feed's "mulki_list" together set the static isLive flag. Google and Facebook interstitials take
 * turns between taps. A shown ad defers startActivity(nextIntent) until its close callback, which
 * also starts loading the next ad.
 */
package com.dorvaria.live.cricket;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainDorvariaActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance. It is set true on the network path in onCreate
     * and then overwritten by the feed callback.
     */
    public static boolean isLive = false;

    private ProgressBar loadingProgress;
    private Intent nextIntent;
    private JSONObject fullJsonObject;
    /**
     * Comma-split parts of a P3GCHNLDATALINK value. Index 0 holds the marker itself, parts 1 to 5
     * are read by EncryptUtils, and part 5 must parse as an int.
     */
    private String[] P3GChnlDataConfigs;
    private com.google.android.gms.ads.InterstitialAd googleIntAd;
    private InterstitialAd facebookIntAd;
    private String countryCode;
    /**
     * Null when the feed lacks the key. Only the trimmed text "false", in any case, stops Google
     * ads for countries outside the list.
     */
    private String SHOW_ADMOB_OUTSIDE_MULKI_LIST;
    /**
     * Decides which ad network the next button tap tries; openServerLink flips it.
     */
    private boolean isFbAdReady;
    /**
     * Count of Facebook ads still allowed. It stays 0 until the feed sets it, because optInt
     * returns 0 for a missing key, and loadFBAd does nothing while it is 0 or below.
     */
    private int FBADS_MAX_LIMIT;
    /**
     * Created in requestCountry, reused by the feed request and stopped in onDestroy.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listofbuttons);

        RelativeLayout rellayout = findViewById(R.id.relativelayout_id);
        // Spinner built in code and added centred at 100 by 100 pixels over the button layout.
        loadingProgress = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rellayout.addView(loadingProgress,params);

        // If the date fails to parse, the catch swallows it and neither branch runs.
        try {
            // Before this date only the bundled button texts are shown
            Date preloadDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse("06-29-2019 11:13:13");
            Date currentDate = new Date();

            // compareTo below zero means the current time is still earlier than the parsed date.
            if (currentDate.compareTo(preloadDate) < 0) {
                showBundledTexts();
                isLive = false;
            } else {
                loadingProgress.setVisibility(View.VISIBLE);
                requestCountry();
                // Only provisional: the feed callback sets isLive again once the feed answers or
                // fails.
                isLive = true;
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Restores the resource texts. It is used before the gate date, when the country is not
     * listed, and when the feed request fails.
     */
    private void showBundledTexts() {
        loadingProgress.setVisibility(View.GONE);
        ((Button)findViewById(R.id.btnid1)).setText(getString(R.string.btn1_str));
        ((Button)findViewById(R.id.btnid2)).setText(getString(R.string.btn2_str));
        ((Button)findViewById(R.id.btnid3)).setText(getString(R.string.btn3_str));
        ((Button)findViewById(R.id.btnid4)).setText(getString(R.string.btn4_str));
        ((Button)findViewById(R.id.btnid5)).setText(getString(R.string.btn5_str));
        ((Button)findViewById(R.id.btnid6)).setText(getString(R.string.btn6_str));
        ((Button)findViewById(R.id.btnid7)).setText(getString(R.string.btn7_str));
        ((Button)findViewById(R.id.btnid8)).setText(getString(R.string.btn8_str));
    }

    private void requestCountry() {
        queue = Volley.newRequestQueue(this);
        // A system property can replace the lookup URL. The response's "country" field is compared
        // later against the feed's country list.
        JsonObjectRequest jObjectRequest = new JsonObjectRequest(Request.Method.GET, System.getProperty("ipinfo.url", "https://ipinfo.io/json/"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both outcomes reach the feed request, because finally runs even after the catch
                // returns; a missing country becomes "notavail".
                try {
                    countryCode = response.getString("country");
                } catch (Exception e) {
                    return;
                } finally {
                    if (countryCode == null) countryCode = "notavail";
                    getSajalsData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a lookup failure countryCode stays null, so equalsIgnoreCase never matches
                // and only the "mulki_list" wildcard can make the content live.
                getSajalsData();
            }
        });
        // Volley's DefaultRetryPolicy takes the initial timeout in milliseconds, then the retry
        // count and backoff multiplier.
        jObjectRequest.setRetryPolicy(new DefaultRetryPolicy(39364, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jObjectRequest);
    }

    private void getSajalsData() {
        String url = System.getProperty("feed.url", "https://appserver.example/feed.txt");

        JsonObjectRequest jObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    fullJsonObject = response;

                    // live content only for the listed countries, or for all if the list holds its own key
                    isLive = false;
                    // Entries are split on commas and not trimmed one by one. For example, "IN,PK"
                    // matches a country of "pk", but "IN, PK" yields " PK", which never matches.
                    if (fullJsonObject.getString("mulki_list").trim().contains("mulki_list"))
                        isLive = true;
                    else {
                        String ans[] = fullJsonObject.getString("mulki_list").trim().split(",");
                        for (String singleMulk : ans) {
                            if (singleMulk.equalsIgnoreCase(countryCode)) isLive = true;
                        }
                    }

                    // Read before the ads load, because loadFBAd checks this limit.
                    FBADS_MAX_LIMIT = fullJsonObject.optInt("fb_ads_max_limit");
                    SHOW_ADMOB_OUTSIDE_MULKI_LIST = fullJsonObject.optString("show_admob_outside_mulki_list", null);

                    // Runs after isLive is decided, since loadGoogleAd reads it.
                    loadGoogleAd(); loadFBAd();

                    // Any missing serverN_text throws into the catch. The buttons already set keep
                    // their feed text and the rest keep their previous text.
                    if (isLive) {
                        ((Button)findViewById(R.id.btnid1)).setText(fullJsonObject.getString("server1_text"));
                        ((Button)findViewById(R.id.btnid2)).setText(fullJsonObject.getString("server2_text"));
                        ((Button)findViewById(R.id.btnid3)).setText(fullJsonObject.getString("server3_text"));
                        ((Button)findViewById(R.id.btnid4)).setText(fullJsonObject.getString("server4_text"));
                        ((Button)findViewById(R.id.btnid5)).setText(fullJsonObject.getString("server5_text"));
                        ((Button)findViewById(R.id.btnid6)).setText(fullJsonObject.getString("server6_text"));
                        ((Button)findViewById(R.id.btnid7)).setText(fullJsonObject.getString("server7_text"));
                        ((Button)findViewById(R.id.btnid8)).setText(fullJsonObject.getString("server8_text"));
                    } else {
                        showBundledTexts();
                    }
                } catch(Exception e) {
                    //do nothing
                }
                // Outside the try, so the spinner hides even when parsing the feed fails.
                loadingProgress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A feed failure always falls back to the bundled texts and the offline page
                // links.
                isLive = false;
                showBundledTexts();
                loadingProgress.setVisibility(View.GONE);
                Toast.makeText(MainDorvariaActivity.this,"App Error!",Toast.LENGTH_LONG).show();
            }
        });
        // Caching is off, so each launch fetches the feed again; two retries are allowed.
        jObjectRequest.setShouldCache(false);
        jObjectRequest.setRetryPolicy(new DefaultRetryPolicy(39364, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jObjectRequest);
    }

    /**
     * Routes a tap on a link marker: share, open externally, resolve through EncryptUtils, or else
     * load it in MyWebview behind an interstitial.
     */
    private void openServerLink(int serverNo) {
        String linkAdd = getServerValue(serverNo);

        if (isLive) {
            // Markers are checked in this order with contains, so a value holding several markers
            // takes the first match.
            if (linkAdd.contains("SHARINGCARING")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Watch World Cup Live. Install now @\nhttps://play.google.com/store/apps/details?id="+getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "World Cup Live");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
                return;
            } else if (linkAdd.contains("DIROPENATIVE")) {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(linkAdd)));
                return;
            } else if(linkAdd.contains("P3GCHNLDATALINK")){
                // For example, "P3GCHNLDATALINK,a,b,c,d,5" splits into six parts; fewer parts or a
                // non-numeric sixth part leaves finalUrl null.
                P3GChnlDataConfigs = linkAdd.split(",");
                new EncryptUtils().execute();
                return;
            } else {
                nextIntent = new Intent(this,MyWebview.class);
            }
        } else {
            nextIntent = new Intent(this, MyWebview.class);
        }

        // Only plain links reach this point; the marker branches have already returned.
        nextIntent.putExtra("link",linkAdd);

        // Alternation: the first tap tries Google, and if a Facebook ad is loaded by then the flag
        // turns true, so the next tap tries Facebook and resets it. A shown ad starts the activity
        // only from its dismiss or close callback.
        if (isFbAdReady) {
            if (facebookIntAd!=null && facebookIntAd.isAdLoaded()) {
                // Counts shown Facebook ads against the feed's limit; once it reaches zero, no
                // further Facebook ad is created.
                FBADS_MAX_LIMIT--;
                facebookIntAd.show();
            }
            else {
                loadFBAd();
                startActivity(nextIntent);
            }
            isFbAdReady = false;
        } else {
            if (googleIntAd != null && googleIntAd.isLoaded()) {
                googleIntAd.show();
            } else {
                loadGoogleAd();
                startActivity(nextIntent);
            }

            if (facebookIntAd!=null && facebookIntAd.isAdLoaded()) isFbAdReady = true;
            else loadFBAd();
        }
    }

    public void buttonAction1(View v) { openServerLink(1); }
    public void buttonAction2(View v) { openServerLink(2); }
    public void buttonAction3(View v) { openServerLink(3); }
    public void buttonAction4(View v) { openServerLink(4); }
    public void buttonAction5(View v) { openServerLink(5); }
    public void buttonAction6(View v) { openServerLink(6); }
    public void buttonAction7(View v) { openServerLink(7); }
    public void buttonAction8(View v) { openServerLink(8); }

    /**
     * When live, reads "server" + N + "_value" from the feed; otherwise builds a page URL from the
     * button number. A missing key or a null feed object yields the empty string.
     */
    private String getServerValue(int serverNo) {
        String ans = "";

        try {
            if (isLive) {
                ans = fullJsonObject.getString("server" + serverNo + "_value");
            } else {
                ans = "https://apphost.example/pages/page" + serverNo + ".html";
            }
        } catch (Exception e) {
            //do nothing
        }

        return ans;
    }

    private void loadGoogleAd() {
        try {
            // Loads an ad when live, when the feed gives no flag, or when the flag is anything
            // other than "false".
            if (isLive || SHOW_ADMOB_OUTSIDE_MULKI_LIST == null || !SHOW_ADMOB_OUTSIDE_MULKI_LIST.trim().equalsIgnoreCase("false")) {
                String googleid = fullJsonObject.getString("google_id");
                // A trimmed id shorter than four characters skips the Google ad.
                if (googleid == null || googleid.trim().length()>=4) {
                    googleIntAd = new com.google.android.gms.ads.InterstitialAd(this);
                    googleIntAd.setAdUnitId(googleid);
                    googleIntAd.loadAd(new AdRequest.Builder().build());

                    googleIntAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdClosed() {
                            // Reloads first so an ad can be ready for a later tap, then opens the
                            // link that was held back while the ad showed.
                            loadGoogleAd();
                            startActivity(nextIntent);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.d("MainDorvariaActivity","ErrorCode : "+errorCode);
                            super.onAdFailedToLoad(errorCode);
                        }
                    });
                }
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the request dispatchers when the activity is destroyed.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.privacymenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ans;

        // Reuses nextIntent for the privacy page, so it replaces any link still waiting for an ad
        // to close.
        if (item.getItemId() == R.id.privacy_menu) {
            nextIntent = new Intent(this,MyWebview.class);
            nextIntent.putExtra("link","https://apphost.example/pages/privacy.html");
            startActivity(nextIntent);
            ans = true;
        } else {
            ans = super.onOptionsItemSelected(item);
        }

        return ans;
    }

    /**
     * Runs DataEncryptUtils.getP3gLink off the main thread, showing the spinner while it works,
     * then opens the result in MyWebview.
     */
    private class EncryptUtils extends AsyncTask<String,Void,Void> {

        String finalUrl;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Any exception, such as too few parts or a bad number, leaves finalUrl null for
                // onPostExecute to report.
                finalUrl = DataEncryptUtils.getP3gLink(MainDorvariaActivity.this,P3GChnlDataConfigs[1],P3GChnlDataConfigs[2],P3GChnlDataConfigs[3],P3GChnlDataConfigs[4],Integer.parseInt(P3GChnlDataConfigs[5]));
            } catch (Exception e) {
                //do nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingProgress.setVisibility(View.GONE);
            // A null result shows the same error toast as a feed failure and opens nothing.
            if (finalUrl == null) {
                Toast.makeText(MainDorvariaActivity.this,"App Error!",Toast.LENGTH_LONG).show();
                return;
            }
            nextIntent = new Intent(MainDorvariaActivity.this,MyWebview.class);
            nextIntent.putExtra("link",finalUrl);
            startActivity(nextIntent);
        }
    }

    private void loadFBAd() {
        // A new ad object is created on each call; a facebook_id shorter than four trimmed
        // characters loads nothing.
        if (FBADS_MAX_LIMIT > 0) {
            String facebookid = null;
            try {
                facebookid = fullJsonObject.getString("facebook_id");
            } catch (Exception e) {
                //do nothing
            }
            if (facebookid != null && facebookid.trim().length() >= 4) {
                facebookIntAd = new InterstitialAd(MainDorvariaActivity.this, facebookid);
                facebookIntAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // Loads the next ad, then opens the link held back while this one was
                        // shown.
                        loadFBAd();
                        startActivity(nextIntent);
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Log.d("MainDorvariaActivity", "loadFBAd : " + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                facebookIntAd.loadAd();
            }
        }
    }
}
