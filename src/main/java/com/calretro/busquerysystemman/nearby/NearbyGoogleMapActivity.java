/*
 * Shows a map search for a place title, centred on coordinates passed in the launching intent,
 * inside a WebView, and holds helpers for reverse-geocoding an address and loading Street View.
 * onCreate reads the extras, starts the map load, then schedules two one-shot timers: one loads or
 * hides the banner ad after 50 ms, the other shows a hint toast after 2 s. Both timer tasks switch
 * back to the UI thread before touching views or toasts. Back presses step back through the
 * WebView's history before leaving the activity.
 */
package com.calretro.busquerysystemman.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.ToastCompat;
import com.calretro.busquerysystemman.Translation;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class NearbyGoogleMapActivity extends Activity {

    public WebView wvMap;
    Context mContext;
    Activity mActivity;
    String mTitle;
    String mLanguage;
    double mLat;
    double mLog;
    /**
     * Search radius in metres, appended with an "m" suffix to the map URL; 300 is kept when the
     * intent has no RADIUS extra.
     */
    int mRadius = 300;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_google_map);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().hide();

        mContext = this;
        mActivity = this;

        Intent intent =  this.getIntent();
        mTitle = intent.getStringExtra("Title");
        mLanguage = intent.getStringExtra("Language");
        // A missing coordinate extra defaults to 0, so an intent without both keys centres the map
        // at 0,0.
        mLat = intent.getDoubleExtra("lagitude",0);
        mLog = intent.getDoubleExtra("logitude",0);
        mRadius = intent.getIntExtra("RADIUS", 300);

        // 顯示 google map
        wvMap = (WebView) findViewById(R.id.wvNearbyGoogleMap);
        showGoogleMap(wvMap,mLat,mLog,mTitle);

        // Both timers are started after the map load begins, so neither delay holds up the
        // WebView.
        setupTimerShowADS();
        setupTimerHint();
    }

    public void onBackPressed() {
        try {
            if(wvMap != null)
            {
                // Only a focused WebView with page history consumes Back; otherwise the activity's
                // normal Back handling runs. Any exception here is swallowed, and Back then does
                // nothing.
                if (wvMap.isFocused() && wvMap.canGoBack()) {
                    wvMap.goBack();
                } else {
                    super.onBackPressed();
                }
            }else
                super.onBackPressed();
        }catch( java.lang.Exception e){}
    }

    // 顯示 google map
    public void showGoogleMap(WebView wv, double lat, double lng,String title){
        try{
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.setWebChromeClient(new WebChromeClient());
            wv.setWebViewClient(wvClient);
            // The title is URL-encoded and followed by the centre and radius, e.g. title "Bus
            // Stop", 25.04, 121.5 and radius 300 give the path
            // search/Bus%20Stop/@25.04,121.5,300m.
            wv.loadUrl("https://www.google.com/maps/search/" + Uri.encode(title)+ "/@" + lat + "," + lng + ","+mRadius +"m");
        }catch (Exception e){

        }

    }
    /**
     * Loads every clicked link in the same WebView and returns true, so navigation stays inside
     * the activity instead of being passed to another app.
     */
    WebViewClient wvClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // load each link in the current webview
            webView.loadUrl(url);
            return true;
        }
    };


    public String getAddress(double lat,double lng){
        Geocoder gc = null;
        String address = "";

        try {
            // "En" picks English results; any other value picks Traditional Chinese. A null
            // mLanguage throws here and is caught below, leaving the empty result.
            if(mLanguage.equals("En"))
                gc = new Geocoder(this, Locale.ENGLISH);
            else
                gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);

            // Asks for at most one match, and only its first address line is used.
            List<Address> lstAddress = gc.getFromLocation(lat, lng, 1); // 取得位址
            if(lstAddress!=null && lstAddress.size()>0) {
                address = lstAddress.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string when nothing is found or when lookup fails for any reason, so
        // callers must handle "" rather than null.
        return address;
    }

     /**
      * Static, so it is shared by all instances of this activity; once one hint has run, later
      * timers skip the toast while it stays true.
      */
     public static boolean bShowHint = false;
    // 出現提示利用, 延遲兩秒後才顯示
    public class timerHint extends java.util.TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(bShowHint == false)
                    ToastCompat.makeText(mContext,Translation.translation(mLanguage,
                            "稍微移動地圖 再按下'搜尋這個區域'按鈕 可獲得更多資訊","Move the map, click 'search area' button to get more info!"), Toast.LENGTH_LONG).show();
                    // Runs whether or not the toast was shown, because the if above covers only
                    // the toast statement.
                    bShowHint = true;
                }

            });
        }

    }

    public void setupTimerHint() {

        java.util.TimerTask task = new timerHint();
        java.util.Timer timer = new java.util.Timer();
        long delay = 2000;
        // Fires once on the Timer's own background thread; the task must use runOnUiThread to show
        // anything.
        timer.schedule(task, delay); // 延遲2000毫秒執行

    }

    /*********************
     * 廣告相關
     *********************/
    // 設置參觀廣告timer
    public void setupTimerShowADS() {

        java.util.TimerTask task = new timerAds();
        java.util.Timer timer = new java.util.Timer();
        long delay = 50;
        timer.schedule(task, delay); // 延遲50毫秒執行

    }

    //發布廣告
    public void showADS(){
        // Ads load only when the showads resource is "1" and Config.SHOWADS is true; otherwise the
        // view is set to GONE so it takes no layout space.
        if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
        {
            AdView adView;
            adView=(AdView)findViewById(R.id.adView);
            adView.loadAd(Config.getAdquest());
        }else{
            AdView adView;
            adView=(AdView)findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

    }

    // 參觀廣告
    public class timerAds extends java.util.TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the timer thread, so the ad view is touched only through
            // the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showADS();
                }

            });
        }

    }
    /*********************
     * 廣告相關結束
     *********************/

    public static void showStreetViewOnWebView(WebView wv,double lat, double lng){
        try {

            String url = "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + lat + "," + lng;

            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.setWebChromeClient(new WebChromeClient());
            // Uses a plain WebViewClient rather than wvClient, since this static method has no
            // activity instance to reach that field.
            wv.setWebViewClient(new WebViewClient());
            wv.loadUrl(url);

        }catch (Exception e){
        }
    }
}
