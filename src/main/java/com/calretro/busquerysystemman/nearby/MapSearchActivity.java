/*
 * Shows a Google map around a location passed in the intent and fills it with markers for one kind
 * of nearby place, such as bike stations, mask stock points, road cameras or live bus positions.
 * onCreate reads the extras and sets up the legends and filter widgets. onMapReady installs the
 * listeners, and each camera change or timer tick calls refreshCamera. refreshCamera queries
 * NearbyAPI within the visible radius, drops old markers and adds new ones. Each marker's snippet
 * packs place fields joined by "@@", so click and info-window handlers can rebuild a NearbyInfo
 * with decomposeSnippet. For BusPosition, a 10-second Timer, the route filter or favorite stops
 * narrow the buses, and a bus click opens arrival times or draws its route.
 */
package com.calretro.busquerysystemman.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.BusQueryApi;
import com.calretro.busquery.prepareData.BusDataGateway;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemman.BasicMapDemoActivity;
import com.calretro.busquerysystemman.BusScheduleActivity;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.LowFloorBus;
import com.calretro.busquerysystemman.MainNearStopActivity;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.RouteStopActivity;
import com.calretro.busquerysystemman.ShowDetailInfo;
import com.calretro.busquerysystemman.ShowOneStopActivity;
import com.calretro.busquerysystemman.ShowStopWalkPath;
import com.calretro.busquerysystemman.ToastCompat;
import com.calretro.busquerysystemman.Translation;
import com.calretro.busquerysystemman.image.IconGenerator;
import com.calretro.busquerysystemman.maputil.PolyUtil;
import com.calretro.busquerysystemman.recentinfo.FavoriteStop;
import com.calretro.busquerysystemman.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.VisibleRegion;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class MapSearchActivity extends FragmentActivity implements
        OnMapReadyCallback {
    /**
     * Assigned only in onMapReady. Methods that draw on the map must not run before the map
     * callback has arrived.
     */
    private GoogleMap mMap;

    /**
     * Origin latitude and longitude from the "lagitude"/"logitude" extras, defaulting to 0. They
     * place the origin marker and feed every distance label.
     */
    private double mLat;
    private double mLog;
    /**
     * Filled from the "address" extra and passed to every NearbyAPI constructor and to
     * getNearbySearchParameter, so it acts as the city code for queries.
     */
    private String mCityCode;
    private String mLanguage;
    Activity mActivity;
    private String mShowMap;
    /**
     * Last argument of queryNearbyInfo. For BusPosition, refreshCamera overwrites it with "1" or
     * "0" on each call. For other types it keeps the value from getNearbySearchParameter.
     */
    private String mNearbyParameter;
    private String mTitle;
    private String mInstruction;
    private String mType;
    private String mTypeName;
    Context mContext;
    /**
     * Markers added by refreshCamera. removeNonVisibleMarkers prunes this list and the map
     * together, so a marker must be added to both or to neither.
     */
    ArrayList<Marker> existMarkers = new ArrayList<Marker>();
    /**
     * Polylines of a drawn route path, emptied from the front by clearPolyLines.
     */
    ArrayList<Polyline> routeShapes = new ArrayList<Polyline>();
    /**
     * Numbered stop markers from showStopMarkers. clearStopMarkers removes them.
     */
    ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
    /**
     * Whether lastMarker's info window is open. The show-name button flips it.
     */
    public boolean bShowDetailMarker = false;
    /**
     * Most recently clicked result marker. The walk-path, nearby-bus and street-view buttons act
     * on its position and title, and do nothing while it is null.
     */
    private Marker lastMarker = null;
    /**
     * Last camera target, null until the first camera change. The timer handler refreshes only
     * once this is set.
     */
    private LatLng mCenter = null;
    /**
     * Non-null while a periodic bus refresh is scheduled. setupDownloadBusPositionTimer creates a
     * timer only when this is null, so cancelTimer must reset it.
     */
    Timer refreshTimer = null;
    /**
     * False until the first camera change. That first change calls refreshCamera with bRefresh
     * true, and later changes pass false.
     */
    boolean bOnMapReady = false;
    /**
     * Guard that keeps afterTextChanged from running again while it is still running.
     */
    boolean skipOnChange = false;
    /**
     * Lets the first onResume after onCreate skip scheduling. onCreate has already scheduled the
     * bus timer through setupTimerShowADS.
     */
    boolean onCreateFlag = true;
    /**
     * Route filter shared by the text filter, favorite stops and route selection. filteredRouteId
     * is what refreshCamera passes to filterNearbyInfoByNear.
     */
    HashSet<String> filteredRouteName = new HashSet<String>();
    HashSet<String> filteredRouteId = new HashSet<String>();
    /**
     * Makes the route filter hint dialog appear at most once per activity instance.
     */
    boolean bFirstTime = true;
    int nowShowStopDirection = -1;// 0 means show forward stop, 1 means show
                                  // backward stop, -1 means hide stops.
    String mClickedRouteId = "";
    /**
     * Set when the clicked bus route id starts with "cta". onResume then restarts the refresh
     * after 0.5 s instead of 3 s.
     */
    String mClickedRouteStopStopId = null;
    /**
     * While true, refreshCamera returns at once for the highwaycamera type, so the congestion
     * lines are left alone on the map.
     */
    boolean bShowedTrafficCongestion = false;
    /**
     * Page number passed to Config.isShowADS when deciding whether to load ads.
     */
    public final int IPAGE = 18; 
    /**
     * The first marker click does an extra hide/show and a delayed re-show of the info window. The
     * flag is then cleared.
     */
    public boolean mFirstTime = true;
    /**
     * Zoom from the last camera change. Below 11 bus icons use the small set, at 13 or more route
     * names show, and at 16 or more plate numbers show.
     */
    float mZoomLevel = 17f;

    /**
     * Reads the extras, sets the title and per-type legend, and wires the BusPosition filter
     * controls. The map arrives later through onMapReady, so nothing here touches mMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateFlag = true;
        setContentView(R.layout.basic_demo);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(
                new ColorDrawable(getResources().getColor(
                        android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        mActivity = this;
        mFirstTime = true;
        bAlreadyVisibled = false;
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        Intent i = getIntent();
        mTitle = i.getStringExtra("Title");
        // Extra keys are spelled "lagitude" and "logitude", so senders must use the same spelling.
        mLat = i.getDoubleExtra("lagitude", 0D);
        mLog = i.getDoubleExtra("logitude", 0D);
        mCityCode = i.getStringExtra("address");
        mLanguage = i.getStringExtra("Language");
        mShowMap = i.getStringExtra("ShowOnMap");
        mInstruction = i.getStringExtra("showInstruction");
        bShowFavoriteStop = i.getBooleanExtra("ShowFavoriteStop", false);
        mType = i.getStringExtra("querytype");
        mTypeName = i.getStringExtra("ALTERNATIVE");
        getActionBar()
                .setTitle(
                        mTitle + " - " + Translation.translation("附近的") + " "
                                + mTypeName);
        // The search parameter is derived once from city and type. onActivityResult recomputes it
        // when speech input changes the type.
        mNearbyParameter = NearbyActivity.getNearbySearchParameter(mContext, mCityCode, mType);

        TextView tvMapInstruction = (TextView) findViewById(R.id.tvMapInstruction);
        if (mInstruction != null) {
            tvMapInstruction.setText(mInstruction);
        } else {
            tvMapInstruction.setVisibility(View.GONE);
        }

        // The bike legend with its four colour states appears for the bike type unless the city
        // code is "sin". It also replaces the title with a bike-station title.
        if (mType != null && mType.equals("bike") && !mCityCode.equals("sin")) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutBikeHint);
            ll.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.tvBikeNormal);
            tv.setText(Translation.translation(mLanguage, "可借可還", "Normal"));
            tv = (TextView) findViewById(R.id.tvBikeNoBike);
            tv.setText(Translation.translation(mLanguage, "無車可借", "No Bike"));
            tv = (TextView) findViewById(R.id.tvBikeNoSpace);
            tv.setText(Translation.translation(mLanguage, "已無空位", "No Space"));
            tv = (TextView) findViewById(R.id.tvBikeNoService);
            tv.setText(Translation.translation(mLanguage, "停止服務", "No Service"));
            getActionBar().setTitle(
                    mTitle
                            + " - "
                            + Translation.translation(mLanguage, "附近的腳踏車租借站",
                                    "Nearby Bike Station"));
        }

        // For BusPosition in the listed cities, the general and low-floor bus legend is shown only
        // the first three times. A counter under key 69 counts the showings: a stored "2" gives
        // iMode 2, which is below 3, so "3" is written and the legend shows. Next time 3 hides it.
        // Any exception, such as an empty city list or an unparsable counter, silently skips the
        // legend.
        try{
        	String twcity = Config.cityId.get(0);
        	if (mType != null && mType.equals("BusPosition") && (twcity.equals("any") || twcity.equals("twn") || RouteStopActivity.isTaiwanCity(twcity)) ){
        		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutBikeHint);
        		String recentMode2 = RecentFilterNearStopHint.readRecentMode(69);
        		int iMode = 0;
        		if (recentMode2 != null){
        			iMode = Integer.parseInt(recentMode2);
        		}
        		if (iMode < 3){
        			RecentFilterNearStopHint.writeRecentMode((iMode + 1) + "", 69);
        			ll.setVisibility(View.VISIBLE);
        			TextView tv = (TextView) findViewById(R.id.tvBikeNormal);
        			tv.setText(Translation.translation(mLanguage, " 一般公車", " General Bus"));
        			tv = (TextView) findViewById(R.id.tvBikeNoBike);
        			tv.setText(Translation.translation(mLanguage, " 低底盤公車", " Low Floor Bus"));
        			tv = (TextView) findViewById(R.id.tvBikeNoSpace);
        			tv.setVisibility(View.GONE);
        			tv = (TextView) findViewById(R.id.tvBikeNoService);
        			tv.setVisibility(View.GONE);
        			
        			ImageView iv = (ImageView)findViewById(R.id.imageView1);
        			iv.setImageResource(R.drawable.car4218090h);
        			
        			iv = (ImageView)findViewById(R.id.imageView2);
        			iv.setImageResource(R.drawable.carlow4218090h);
        			
        			iv = (ImageView)findViewById(R.id.imageView3);
        			iv.setVisibility(View.GONE);
        			
        			iv = (ImageView)findViewById(R.id.imageView4);
        			iv.setVisibility(View.GONE);        			
        		}
       	}
        }catch(Exception ee){}
        
        // The mask type reuses the bike legend bar. It hides the four image views and shows the
        // stock-state icons beside the labels instead.
        if (mType != null && mType.equals("MASK")) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutBikeHint);
            ll.setVisibility(View.VISIBLE);
            
            ImageView iv = (ImageView)findViewById(R.id.imageView1);
            iv.setVisibility(View.GONE);
            
			iv = (ImageView)findViewById(R.id.imageView2);
			iv.setVisibility(View.GONE);
			
			iv = (ImageView)findViewById(R.id.imageView3);
			iv.setVisibility(View.GONE);
			
			iv = (ImageView)findViewById(R.id.imageView4);
			iv.setVisibility(View.GONE);
			
            TextView tv = (TextView) findViewById(R.id.tvBikeNormal);
            tv.setText(Translation.translation(mLanguage, "成人兒童", "Both"));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskall,0,0,0);

            tv = (TextView) findViewById(R.id.tvBikeNoBike);
            tv.setText(Translation.translation(mLanguage, "僅剩成人", "Adult"));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskadult,0,0,0);

            tv = (TextView) findViewById(R.id.tvBikeNoSpace);
            tv.setText(Translation.translation(mLanguage, "僅剩兒童", "Child"));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskchild,0,0,0);

            tv = (TextView) findViewById(R.id.tvBikeNoService);
            tv.setText(Translation.translation(mLanguage, "全數售完", "Sold out"));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.masknone,0,0,0);

            getActionBar().setTitle(
                    mTitle
                            + " - "
                            + Translation.translation(mLanguage, "附近的口罩地圖",
                                    "Nearby Bike Station"));
        }
        
        // The map-type radio group is hidden for every query type.
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioMapGroup);
        rg.setVisibility(View.GONE);

        // Fallback language for the later calls when the "Language" extra is absent.
        if (mLanguage == null)
            mLanguage = "Zh_tw";

        // Drops the static cached bus positions so this screen starts from fresh data.
        if (mType.equals("BusPosition")) {
            NearbyAPI.busPositionCache = null;
        }

        // Shows ads after 50 ms and schedules the first bus refresh 10 seconds after creation.
        setupTimerShowADS();

        // The button starts hidden as a station-name toggle. Only the highwaycamera type in the
        // listed city ids reveals it, and there it toggles congestion lines instead.
        Button imageShowInfo = (Button) findViewById(R.id.imgShowInfo);
        imageShowInfo.setVisibility(View.GONE);
        imageShowInfo.setOnClickListener(clickShowHideInfo);
        imageShowInfo.setText(Translation.translation(mLanguage, "顯示站名",
                "ShowName"));

        try {
            String cityId = Config.cityId.get(0);
            if (cityId.equals("kee") || cityId.equals("tpe")
                    || cityId.equals("tao") || cityId.equals("hsn")
                    || cityId.equals("tch") || cityId.equals("tan")
                    || cityId.equals("ksn") || cityId.equals("yil")
                    || cityId.equals("int") || cityId.equals("any")
                    || cityId.equals("twn") || cityId.equals("kin")) {
                if (mType.equals("highwaycamera")) {
                    imageShowInfo.setVisibility(View.VISIBLE);
                    imageShowInfo.setOnClickListener(clickShowHideTrafficCongestion);
                    imageShowInfo.setText(Translation.translation(mLanguage,
                            "顯示國道省道\n擁擠路段", "ShowCongestion"));
                }

            }
        } catch (Exception ee) {
        }

        // The route filter box and its cancel icon are visible only for BusPosition.
        edRouteFilter = (EditText) findViewById(R.id.edRouteFilter);
        edRouteFilter.setVisibility(View.GONE);
        ImageView ivCancel = (ImageView) findViewById(R.id.ivRouteFilterCancel);
        ivCancel.setVisibility(View.GONE);
        if (mType.equals("BusPosition")) {
            edRouteFilter.setVisibility(View.VISIBLE);
            edRouteFilter.setHint(Translation.translation(mLanguage, "篩選公車路線",
                    "Filtered Route"));
            edRouteFilter.addTextChangedListener(twChanged);
            edRouteFilter.setOnFocusChangeListener(clickEdRouteFilter);
            ivCancel.setVisibility(View.VISIBLE);
            ivCancel.setOnClickListener(clickCancelFilter);
            // Applies the "ShowFavoriteStop" extra to the route filter sets before the first
            // refresh.
            setFavroiteStopParams();


            try {
                // Starts the blinking green circle by running its animation drawable with 10 ms
                // fades.
                TextView tvBlinkCircle = (TextView) findViewById(R.id.tvMapBlinkCircle);
                tvBlinkCircle.setVisibility(View.VISIBLE);

                tvBlinkCircle.setBackground(getResources().getDrawable(
                        R.drawable.animationgreen));
                AnimationDrawable frameAnimation = (AnimationDrawable) tvBlinkCircle
                        .getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();

                ((LinearLayout) findViewById(R.id.llMapGroupBusPostion))
                        .setVisibility(View.VISIBLE);
                TextView tvInstruction = (TextView) findViewById(R.id.tvMapGroupBusPostionInstruction);
                tvInstruction.setText(Translation.translation(mLanguage,
                        "點選公車後", "Action after bus clicked"));
                tvInstruction.setPaintFlags(tvInstruction.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);

                // The checked radio button decides what a bus click does in showRouteStopActivity:
                // show arrival time or draw the route path.
                rgGroupBusPosition = (RadioGroup) findViewById(R.id.radioMapGroupBusPostion);
                ((RadioButton) findViewById(R.id.radioMapGroupBusPositionShowSchedule))
                        .setText(Translation.translation(mLanguage,
                                "顯示到站時間", "show arrival time"));
                ((RadioButton) findViewById(R.id.radioMapGroupBusPositionShowRoute))
                        .setText(Translation.translation(mLanguage,
                                "顯示行駛路線", "show bus directions"));

                // The reset, go-stops and back-stops buttons start hidden. They appear after a
                // route is chosen in showRouteStopActivity.
                btnResetBusStation = (Button) findViewById(R.id.btnMapGroupBusPositionReset);
                btnResetBusStation.setOnClickListener(clickResetBusPosition);
                btnResetBusStation.setText(Translation.translation(mLanguage,
                        "重新選擇", "Reset"));
                btnResetBusStation.setVisibility(View.GONE);

                ((LinearLayout) findViewById(R.id.llMapGroupBusPostionShowStop))
                        .setVisibility(View.VISIBLE);
                btnShowStopGo = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopGo);
                btnShowStopGo.setText(Translation.translation(mLanguage,
                        "去程站牌", "Go-Stops"));
                btnShowStopGo.setOnClickListener(clickShowStopGo);
                btnShowStopGo.setVisibility(View.GONE);

                btnShowStopBack = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopBack);
                btnShowStopBack.setText(Translation.translation(mLanguage,
                        "回程站牌", "Back-stops"));
                btnShowStopBack.setOnClickListener(clickShowStopBack);
                btnShowStopBack.setVisibility(View.GONE);

                // -1 means no stop markers are shown yet, which matches the initial button texts.
                nowShowStopDirection = -1;
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Kept so setFavoriteStopIcon can change the icon later. While it is null, that method's
     * exception is caught and nothing changes.
     */
    Menu mMenu = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mapsearch, menu);
        mMenu = menu;
        try {
            MenuItem mi;

            // The speech item is hidden every time the menu is built, so speechRecognition is
            // reachable only through other callers.
            mi = menu.findItem(R.id.mapsearchmenu_speechrecognition);
            if (mi != null)
                mi.setVisible(false);

            // The favorite-stop toggle appears only for BusPosition, and its icon reflects the
            // current mode.
            mi = menu.findItem(R.id.mapsearchmenu_favoritestop);
            if (mi != null) {
                if (mType.equals("BusPosition")) {
                    mi.setVisible(true);
                    setFavoriteStopIcon();
                } else {
                    mi.setVisible(false);
                }
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * The favorite toggle flips the mode, rebuilds the route filter, updates the icon and redraws
     * at the last camera centre.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mapsearchmenu_speechrecognition) {
            speechRecognition();
            return true;
        } else if (id == R.id.mapsearchmenu_favoritestop) {
            bShowFavoriteStop = !bShowFavoriteStop;
            setFavroiteStopParams();
            setFavoriteStopIcon();
            refreshCamera(mCenter, false);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops periodic bus refreshes while the screen is not in front. onResume schedules them
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume right after onCreate returns early, because the timer was already
        // scheduled there with a 10-second delay.
        if (onCreateFlag) {
            onCreateFlag = false;
            return;
        }
        // A clicked CTA bus restarts refreshes after 500 ms, other cases after 3 s. The period
        // stays 10 s in both cases.
        if (mClickedRouteStopStopId != null
                && mClickedRouteStopStopId.startsWith("cta")) {
            setupDownloadBusPositionTimer(500);// 0.5 sec
        } else {
            setupDownloadBusPositionTimer(3 * 1000);// 3 sec
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
    }

    /**
     * Stores the map, applies the bus-location style for BusPosition and MASK, installs all
     * listeners, then draws the origin and moves the camera. That camera move leads to the first
     * refreshCamera.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        try {
            // If the style resource fails to load, the exception is swallowed and the default map
            // style stays.
            if (mType.equals("BusPosition") || mType.equals("MASK")) {
                mMap.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(this, R.raw.mapstylebuslocation));
            }
        } catch (Exception ee) {
        }

        // Marker loading is driven from here: each camera change calls refreshCamera.
        mMap.setOnCameraChangeListener(onCameraChangeNow);
        mMap.setOnMarkerClickListener(clickMarker);
        mMap.setOnMapClickListener(clickOnMap);
        mMap.setOnInfoWindowClickListener(clickInfoWindow);
        mMap.setInfoWindowAdapter(adapter);
        showStartMap(mMap, true);
    }

    /**
     * Resets the click state and the tracked marker list, wipes everything from the map,
     * optionally moves the camera to the origin at zoom 17, and redraws the origin marker.
     */
    public void showStartMap(GoogleMap map, boolean processCamera) {
        bShowDetailMarker = false;
        lastMarker = null;
        existMarkers.clear();
        map.clear();

        LatLng pos = new LatLng(mLat, mLog);
        if (processCamera) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17F));
        }

        setCurrentLocationMarker(map, pos);
    }

    /**
     * Draws the origin as a text bubble of mTitle using icon style 3 and text size 16. Its empty
     * snippet makes the marker-click and info-window handlers return without acting.
     */
    public void setCurrentLocationMarker(GoogleMap map, LatLng pos) {
        MarkerOptions mOptions = new MarkerOptions();

        IconGenerator mIconGenerator = new IconGenerator(mContext);
        mIconGenerator.setStyle(3);
        mIconGenerator.setContentPadding(2, 0, 2, 0);
        mIconGenerator.setTextSize(16);
        BitmapDescriptor bdShow = BitmapDescriptorFactory
                .fromBitmap(mIconGenerator.makeIcon(mTitle));
        mOptions.position(pos);
        mOptions.icon(bdShow);
        mOptions.title(mTitle);
        mOptions.snippet("");// different with others, no any popup message.
        map.addMarker(mOptions);
    }

    /**
     * Moves the camera to its own current target without changing the position. Any failure is
     * ignored.
     */
    public void refineInfoWindowPos()
    {
    	try{
    		LatLng m = mMap.getCameraPosition().target;
    		mMap.moveCamera(CameraUpdateFactory.newLatLng(m));
    	}catch(Exception ee){}
    }
    
    /**
     * Only BusPosition gets a refresh timer, and only one at a time. The first run comes after
     * delaymsec and then every 10,000 ms, on the Timer's own thread.
     */
    public void setupDownloadBusPositionTimer(int delaymsec) {
        try {
            if (mType.equals("BusPosition") && refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new timerRefreshPosition(), delaymsec,
                        10 * 1000);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled to let the next
     * setup create a fresh timer.
     */
    public void cancelTimer() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ee) {
        }
    }

    /**
     * A one-shot timer fires after 50 ms and posts showADS to the UI thread. The bus refresh timer
     * is scheduled with a 10-second first delay.
     */
    public void setupTimerShowADS() {
        Timer timerShowADS = new Timer();
        timerShowADS.schedule(new timerAds(), 50);

        setupDownloadBusPositionTimer(10 * 1000);
    }

    /**
     * Set only when an ad is requested. refreshCamera checks it for null before changing its
     * visibility.
     */
    AdView mAdView = null;
    /**
     * 顯示廣告
     */
    public void showADS() {
        // Resizes the ad text area for ads. Failures are ignored.
        try {
            ShowDetailInfo.adjustLayoutHeightForAds(this, this,
                    (LinearLayout) findViewById(R.id.llAdviewText));
        } catch (Exception e) {
        }

        // Ads load only when all three hold: Config.isShowADS for this page, the showads string
        // resource equals "1", and Config.SHOWADS. Otherwise the ad container and view are hidden.
        if (Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = Config.getAdquest();
            mAdView.loadAd(adRequest);
        }else{
        	try{
            	RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlAdviewText);            	        	
            	rl.setVisibility(View.GONE);
        	}catch(Exception ee){}
        	((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
        }
    }

    public String composeSnippet(NearbyInfo info) {
        String append = info.name + "@@" + info.lat + "@@" + info.log + "@@"
                + info.photoReference + "@@" + info.placeId + "@@" + info.rating
                + "@@" + info.address;
        return append;
    }

    /**
     * Same layout as the NearbyInfo version. Only the first photo reference is kept, or an empty
     * string when the list is empty.
     */
    public String composeSnippet(NearbyDetailInfo dinfo) {
        String photoReference = "";
        if (dinfo.photoReference.size() > 0)
            photoReference = dinfo.photoReference.get(0);
        String append = dinfo.name + "@@" + dinfo.lat + "@@" + dinfo.log + "@@"
                + photoReference + "@@" + dinfo.placeId + "@@" + dinfo.rating
                + "@@" + dinfo.address;
        return append;
    }

    public NearbyInfo decomposeSnippet(String snippet) {
        String[] ss = snippet.split("@@");
        String addr = "";
        if (ss.length > 6)
            addr = ss[6];
        NearbyInfo info = new NearbyInfo(Double.parseDouble(ss[1]),
                Double.parseDouble(ss[2]), ss[0], ss[3], ss[4],
                Double.parseDouble(ss[5]), addr);
        return info;
    }

    /**
     * An empty snippet marks the origin marker, and the click is consumed. For BusPosition the
     * handler opens the bus action and returns false, which lets the map run its default of
     * centring and opening the info window. Other types return true, so only this code controls
     * the window.
     */
    GoogleMap.OnMarkerClickListener clickMarker = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            try {
                String snippet = marker.getSnippet();
                if (snippet.isEmpty())
                    return true;

                if (mType.equals("BusPosition")) {
                    NearbyInfo info = decomposeSnippet(snippet);
                    showRouteStopActivity(info);
                    return false;
                }

                // Results with an empty name get their details fetched here, in this call, through
                // queryPlaceDetail. The marker's title and snippet are then rewritten from the
                // detail, so the next click takes the else branch.
                if (marker.getTitle().isEmpty()) {
                    String placeId = decomposeSnippet(snippet).placeId;

                    NearbyAPI napi = new NearbyAPI(mLanguage, mCityCode);
                    JSONObject jsoObj = napi.queryPlaceDetail(placeId);
                    if (jsoObj != null) {
                        // Passes the first configured city id, or an empty string when there is
                        // none.
                        NearbyDetailInfo dinfo = napi
                                .parseNearbyDetailInfo(
                                        Config.cityId != null
                                                && Config.cityId.size() > 0 ? Config.cityId
                                                .get(0) : "", jsoObj,
                                        Config.mSerialNo);

                        if (dinfo != null) {
                            marker.setSnippet(composeSnippet(dinfo));
                            marker.setTitle(dinfo.name);
                            marker.showInfoWindow();
                            refineInfoWindowPos();
                        }
                    }
                } else {
                    marker.showInfoWindow();
                    refineInfoWindowPos();
                }
                bShowDetailMarker = true;
                lastMarker = marker;
                
                // On the first click only, the window is hidden and re-shown, then shown again
                // after 500 ms. The delayed task reads lastMarker when it runs, so it shows
                // whichever marker was clicked last.
                try{
                	 if (mFirstTime){
                		 marker.hideInfoWindow();
                		 marker.showInfoWindow();
                		 Handler hh = new Handler();
                		 hh.postDelayed(new Runnable() {
					
							@Override
							public void run() {
								lastMarker.showInfoWindow();
								refineInfoWindowPos();
							}
						}, 500);
                		 mFirstTime = false;
                	 }
                }catch(Exception ee){}
                
                // A bike station offers a walk-path button, and a tourism-group type offers the
                // nearby-bus and street-view buttons.
                if (mType != null && mType.equals("bike")) {
                    showWalkPathButton(true);
                }
                if (mType != null && NearbyAPI.isTourismGroup(mType)) {
                    showNearbyBusButton(true);
                }
                return true;
            } catch (Exception ee) {
            }
            return true;
        }
    };

    /**
     * Clicking an info window rebuilds the place from the snippet and opens its detail action. The
     * origin's empty snippet makes it do nothing.
     */
    GoogleMap.OnInfoWindowClickListener clickInfoWindow = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                // 顯示更詳細的資訊
                String snippet = marker.getSnippet();
                if (snippet.isEmpty())
                    return;

                NearbyInfo info = decomposeSnippet(snippet);
                showNearbyDetail(info);
            } catch (Exception ee) {
            }
        }
    };

    /**
     * getInfoWindow returns null, so the map keeps its default window frame and uses
     * getInfoContents for the inner view.
     */
    GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {

            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            final View v = getLayoutInflater().inflate(
                    R.layout.adaptor_infowindow, null);

            try {
                final TextView tvTitle = (TextView) v
                        .findViewById(R.id.tvMapSearch);
                String title = marker.getTitle();

                final LinearLayout layoutImage = (LinearLayout) v
                        .findViewById(R.id.layoutMapSearchImage);
                final ImageView ivImage = (ImageView) v
                        .findViewById(R.id.ivMapSearch);

                final String snippet = marker.getSnippet();
                // The origin marker gets the inflated layout without any fields filled in.
                if (snippet.isEmpty()) {
                    return v;
                }

                NearbyInfo info = decomposeSnippet(snippet);
                try {
                    // A bike title is HTML: the title plus the distance to the origin with no
                    // decimals (123.6 m shows "124"). A street-view hint line is added when
                    // Config.bEnableNearbyAttraction(1) is true. English titles get a wider
                    // maximum width of ShowDetailInfo.toPixel(250).
                    if (info.placeId.startsWith("bike")) {
                        if (mLanguage.toLowerCase().contains("en")) {
                            tvTitle.setMaxWidth(ShowDetailInfo.toPixel(
                                    mContext, 250));
                        }
                        String dis = String.format("%.0f", GPSDistance
                                .GetDistance(info.lat, info.log, mLat, mLog));
                        String sss = Translation.translation(mLanguage, "-距離:", "-Distance:") + dis + Translation.translation(mLanguage, "公尺", "m");
                        String ssz = title + "<br>" + sss;
                        
                        if (Config.bEnableNearbyAttraction(1)){
                        	ssz +=  "<br><font color=\"#0000aa\">" + Translation.translation(mLanguage, "(按此查看街景)", "(Street View)") + "</font>";
                        }
                        tvTitle.setText(Html.fromHtml(ssz));
                    } else if (info.placeId.startsWith("speedcamera")) {
                        tvTitle.setText(title
                                + "\n"
                                + Translation.translation(mLanguage,
                                        "(點此查看街景)", "(Click for StreetView)"));
                    } else {
                        tvTitle.setText(title);
                    }
                } catch (Exception ee) {
                }

                // Both branches set the same medium text size.
                if (NearbyAPI.isTourismGroup(info.placeId)) {
                    tvTitle.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(
                                    R.dimen.abc_text_size_medium_material));
                } else {
                    tvTitle.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(
                                    R.dimen.abc_text_size_medium_material));
                }

                // May download the photo before returning, so this view is built only after that
                // download ends.
                showImageIcon(layoutImage, ivImage, info);
                ImageView[] ivRating = new ImageView[5];
                ivRating[0] = (ImageView) v.findViewById(R.id.ivNearbyRating1);
                ivRating[1] = (ImageView) v.findViewById(R.id.ivNearbyRating2);
                ivRating[2] = (ImageView) v.findViewById(R.id.ivNearbyRating3);
                ivRating[3] = (ImageView) v.findViewById(R.id.ivNearbyRating4);
                ivRating[4] = (ImageView) v.findViewById(R.id.ivNearbyRating5);

                // Rounds the rating half up (3.5 gives 4), and an empty placeId forces 0. Every
                // star is first set GONE. The next loops give the first rating stars the full
                // image at alpha 1 and the rest the empty image at alpha 0.3.
                int rating = (int) Math.round(info.rating);
                if (info.placeId.isEmpty()) {
                    rating = 0;
                }
                int i = 0;
                for (i = 0; i < 5; i++) {
                    ivRating[i].setVisibility(View.GONE);
                }

                for (i = 0; i < rating; i++) {
                    ivRating[i].setImageResource(R.drawable.star32);
                    ivRating[i].setAlpha((float) 1.0);
                }
                for (i = rating; i < 5; i++) {
                    ivRating[i].setAlpha((float) 0.3);
                    ivRating[i].setImageResource(R.drawable.starempty32);
                }
            } catch (Exception ee) {
            }
            return v;
        }
    };

    /**
     * Renders a view to an ARGB bitmap for use as a marker icon. It uses WRAP_CONTENT params,
     * measures and lays out against the screen size, then draws into a bitmap of the measured
     * size.
     */
    public static Bitmap createDrawableFromView(Context context, View v) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        v.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        v.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        v.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(),
                v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Width is measured across the middle latitude between the left and right edges, and height
     * down the middle longitude from far to near. The radius is half the smaller one: an 800 m by
     * 1400 m view gives 400 m.
     */
    private double calculateVisibleRadius(VisibleRegion visibleRegion) {
        float distanceWidth[] = new float[1];
        float distanceHeight[] = new float[1];

        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;

        Location.distanceBetween((farLeft.latitude + nearLeft.latitude) / 2,
                farLeft.longitude, (farRight.latitude + nearRight.latitude) / 2,
                farRight.longitude, distanceWidth);

        Location.distanceBetween(farRight.latitude,
                (farRight.longitude + farLeft.longitude) / 2,
                nearRight.latitude,
                (nearRight.longitude + nearLeft.longitude) / 2, distanceHeight);

        double radius = (distanceWidth[0] < distanceHeight[0]) ? distanceWidth[0] / 2
                : distanceHeight[0] / 2;

        return radius;
    }

    // 依據目前的視窗範圍，移除不在範圍的標記；公車位置與口罩地圖則移除全部標記
    public void removeNonVisibleMarkers(LatLngBounds region) {
        // Index i is stepped back after each removal so the element that slides into slot i is
        // still checked.
        for (int i = 0; i < existMarkers.size(); i++) {
            Marker mk = existMarkers.get(i);
            if (mType.equals("BusPosition") || mType.equals("MASK")){
            	mk.remove();
            	existMarkers.remove(i);
            	i--;
            	continue;
            }
            if (!region.contains(mk.getPosition())){
               mk.remove();
               existMarkers.remove(i);
               i--;
            }
        }
    }

    /**
     * Removes every place farther than min metres from the given centre. If any is removed,
     * nextToken is set to null. Example: with min 500, places at 300 m and 700 m leave only the
     * 300 m one.
     */
    public void filterNearbyInfoByDistance(double centerLat, double centerLon, double min,
            NearbyQueryInfo queryInfo) {
        ArrayList<NearbyInfo> nearbyInfoList = queryInfo.nearbyInfoList;

        for (int i = 0; i < nearbyInfoList.size(); i++) {
            NearbyInfo ninfo = nearbyInfoList.get(i);
            double dis = GPSDistance.GetDistance(centerLat, centerLon, ninfo.lat, ninfo.log);
            if (dis > min) {
                queryInfo.nextToken = null;
                nearbyInfoList.remove(i);
                i--;
            }
        }
    }

    /**
     * 顯示附近的商店、農會等商家等詳細資訊
     * 
     * @param ninfo
     */
    public void showNearbyDetail(NearbyInfo ninfo) {
        try {
            // The order of checks matters. Supermarket, oil and luggage ids open nothing, and
            // tourism ids download attraction text first. A fixed set of prefixes opens street
            // view, bike and taxi ids stop unless attractions are enabled, and everything else
            // opens NearbyDetailActivity.
            if (ninfo.placeId.startsWith("TWSUPERMART")
                    || ninfo.placeId.startsWith("TAIWANOIL"))
                return;
            if (ninfo.placeId.startsWith("luggage"))
                return;

            if (NearbyAPI.isTourismGroup(ninfo.placeId)){
               DownloadNearbyAttractionInfo task = new DownloadNearbyAttractionInfo(ninfo.placeId, ninfo.name);
               task.execute();
               return;
            }
            
            if (ninfo.placeId.startsWith("MASK")
                    || ninfo.placeId.startsWith("TAXISTAND")
                    || ninfo.placeId.startsWith("speedcamera")
                    || ninfo.placeId.startsWith("toilet")
                    || ninfo.placeId.startsWith("parkinglot")
                    || (ninfo.placeId.startsWith("luggage") && NearbyActivity.supportedLuggageCity
                            .contains(Config.cityId.get(0)))
                    || (ninfo.placeId.startsWith("bike") && NearbyActivity.supportedBikeCity
                            .contains(Config.cityId.get(0)))) {
                ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, ninfo.lat, ninfo.log);

                return;
            }

            if ((ninfo.placeId.startsWith("bike") || ninfo.placeId
                    .startsWith("TAXISTAND")) && !Config.bEnableNearbyAttraction(1))
            	return;
                                                             

            // The detail screen gets both origin and place coordinates, the placeId under
            // "speechinput" and the whole NearbyInfo under "address".
            Intent i = new Intent(mContext, NearbyDetailActivity.class);
            i.putExtra("lagitude", mLat);
            i.putExtra("logitude", mLog);
            i.putExtra("placelagitude", ninfo.lat);
            i.putExtra("placelogitude", ninfo.log);
            i.putExtra("speechinput", ninfo.placeId);
            i.putExtra("Title", ninfo.name);
            i.putExtra("address", ninfo);
            i.putExtra("Language", mLanguage);
            i.putExtra("querytype", mType);
            if (!mTitle.isEmpty())
                i.putExtra("query", mTitle);
            else
                i.putExtra("query", "目前位置");
            startActivity(i);
        } catch (Exception ee) {
        }
    }

    /**
     * 顯示附近的相關照片
     * 
     * @param layoutImage
     * @param ivImage
     * @param ninfo
     */
    public void showImageIcon(final LinearLayout layoutImage,
            final ImageView ivImage, final NearbyInfo ninfo) {
        try {
            // These prefixes never show a photo area, so no download is tried for them.
            if (ninfo.placeId.startsWith("TWSUPERMART")
                    || ninfo.placeId.startsWith("TAIWANOIL")
                    || NearbyAPI.isTourismGroup(ninfo.placeId)
                    || ninfo.placeId.startsWith("TAXISTAND")
                    || ninfo.placeId.startsWith("highwaycamera")
                    || ninfo.placeId.startsWith("trafficcamera")
                    )
            {
                layoutImage.setVisibility(View.GONE);
                return;
            }

            if (ninfo.placeId.startsWith("speedcamera")){
                layoutImage.setVisibility(View.GONE);
                return;
            }
            
            // Luggage never downloads. Other places download only with a photo reference or a
            // toilet or parkinglot prefix. A failed download shows the no-image picture.
            if (!ninfo.placeId.startsWith("luggage") && (!ninfo.photoReference.isEmpty() || ninfo.placeId.startsWith("speedcamera")
                    || ninfo.placeId.startsWith("toilet") || ninfo.placeId.startsWith("parkinglot"))) {
                String url = AdaptorNearby.getImageUrl(ninfo);
                Bitmap bitmap = null;

                bitmap = downloadImageAsync(url);

                if (bitmap != null)
                    ivImage.setImageBitmap(bitmap);
                else
                    ivImage.setImageResource(R.drawable.noimage256);
            } else {
                layoutImage.setVisibility(View.GONE);
                ivImage.setImageResource(R.drawable.noimage256);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Runs MyDownloadThread on a one-thread pool and waits on result.get(), so the call returns
     * only after the download ends. Any failure yields null. The pool is shut down after each
     * call.
     */
    public Bitmap downloadImageAsync(String url) {
        Bitmap bitmap = null;
        try {
            int nTasks = 1;
            ExecutorService execs = Executors.newFixedThreadPool(nTasks);
            Future<Bitmap> result = execs.submit(new MyDownloadThread(url));
            bitmap = result.get();
            execs.shutdown();
        } catch (Exception ee) {
        }
        return bitmap;
    }

    /**
     * Request code that onActivityResult matches to route the recognizer's reply.
     */
    static final int RESULT_SPEECH = 1;

    /**
     * Starts the speech recognizer with an English or Chinese preference, the web-search model, at
     * most 3 results and a sample prompt. A missing recognizer shows a short toast.
     */
    public void speechRecognition() {
        try {
            Intent intent = new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            if (mLanguage.equals("En")) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                        "en-us");
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                        "zh-tw");
            }
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            if (mLanguage.equals("En")) {
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Say shop name or keywords\nExample\n\nMcDonald\nBakery");
            } else {
                intent.putExtra(
                        RecognizerIntent.EXTRA_PROMPT,
                        Translation.translation("請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店"));
            }

            startActivityForResult(intent, RESULT_SPEECH);

        } catch (ActivityNotFoundException a) {
            ToastCompat.makeText(getApplicationContext(),
                    "Recognizer not present", Toast.LENGTH_SHORT).show();
        } catch (Exception ee) {
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * The first recognised phrase becomes both the query type and its display name. The parameter
     * is recomputed and the map reset. refreshCamera then sends it as "KEYWORD:" plus the phrase
     * when NearbyTypes has no name for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RESULT_SPEECH: {
            if (resultCode == RESULT_OK) {
                ArrayList<String> text = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String txtSpeechInput = text.get(0);
                ToastCompat.makeText(mContext, txtSpeechInput, Toast.LENGTH_SHORT)
                        .show();

                mType = txtSpeechInput;
                mTypeName = txtSpeechInput;
                getActionBar()
                        .setTitle(
                                mTitle + " - " + Translation.translation("附近的")
                                        + " " + mTypeName);
                mNearbyParameter = NearbyActivity.getNearbySearchParameter(mContext, mCityCode, mType);
                showStartMap(mMap, true);
            }
            break;
        }

        }
    }

    /**
     * Progress dialog shared by the three background tasks. Each onPostExecute dismisses whichever
     * dialog is current.
     */
    ProgressDialog barProgressDialog;

    /**
     * Records zoom and centre for later refreshes, then reloads the markers for the new view.
     */
    GoogleMap.OnCameraChangeListener onCameraChangeNow = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            LatLng target = cameraPosition.target;
            mZoomLevel = cameraPosition.zoom;
            mCenter = target;

            if (!bOnMapReady) {
                bOnMapReady = true;
                refreshCamera(target, true);
            } else {
                refreshCamera(target, false);
            }
        }
    };

    /**
     * Set once any refresh has produced markers. After that the ad view is shown again even when a
     * later view has none.
     */
    boolean bAlreadyVisibled = false;
    /**
     * Turns filter text into route names and ids. The text is lower-cased, a full-width "；"
     * becomes ";", and it is split on ";". For each part an exact name match wins, and prefix
     * matches are used only when none is exact. Example: "21;9" with names 21, 212, 90, 91 yields
     * 21 from the first part and 90 and 91 from the second.
     */
    public HashSet<String> getPossibleRoute(String speechinput) {
        HashSet<String> routeName = new HashSet<String>();
        HashSet<String> routeId = new HashSet<String>();
        try {
        	
            // Empty text clears the id filter and returns an empty name set, before
            // filteredRouteId is replaced below.
            filteredRouteId.clear();
            if (speechinput.isEmpty())
                return routeName;
            speechinput = speechinput.toLowerCase();

            speechinput = speechinput.replace("；", ";");
            String[] ss = speechinput.split(";");

            HashMap<String, ArrayList<RouteInfo>> routeInfoMapByName = ReadBusInfoDB.routeInfoMapByName;
            for (int i = 0; i < ss.length; i++) {
                ArrayList<RouteInfo> rutesExact = new ArrayList<RouteInfo>();
                ArrayList<RouteInfo> rutesLikely = new ArrayList<RouteInfo>();
                String key = ss[i];
                Set<String> keySet = routeInfoMapByName.keySet();
                Iterator<String> irr = keySet.iterator();
                while (irr.hasNext()) {
                    String routeInfoMapName = irr.next();
                    ArrayList<RouteInfo> routeInfoMapItem = routeInfoMapByName.get(routeInfoMapName);
                    if (routeInfoMapItem != null && routeInfoMapName.toLowerCase().equals(key)){
                        rutesExact.addAll(routeInfoMapItem);
                    }else if(routeInfoMapItem != null && routeInfoMapName.toLowerCase().startsWith(key)){
                        rutesLikely.addAll(routeInfoMapItem);                    	
                    }
                }

                for (RouteInfo r : rutesExact) {
                    String rn = r.name;
                    routeName.add(rn);
                    routeId.add(r.routeId);
                }
             
                if (rutesExact.size() == 0){
                    for (RouteInfo r : rutesLikely) {
                    	String rn = r.name;
                    	routeName.add(rn);
                    	routeId.add(r.routeId);
                    }
                }
            }
        } catch (Exception ee) {
        	   
        }

        // Non-empty text with no match fills both sets with the placeholder "xxx" instead of
        // leaving them empty.
        if (routeName.isEmpty()) {
            routeName.add("xxx");// no any bus could be listed
            routeId.add("xxx");
        }
        // The id set is replaced here, while the caller stores the returned names in
        // filteredRouteName.
        filteredRouteId = routeId;
        return routeName;
    }

    /**
     * Linear scan for the stop nearest the given point among stops whose goBack string equals
     * goBack. The start value 999999999 lets any real distance replace it. Returns null when no
     * stop has that direction.
     */
    public StopInfo findNearestStopInfo(ArrayList<StopInfo> largeList, double lag,
            double log, String goBack) {
        StopInfo nearestStopInfo = null;
        try {
            double mindis = 999999999;
            Iterator<StopInfo> ij = largeList.iterator();
            while (ij.hasNext()) {
                StopInfo sinfo = ij.next();
                if (!sinfo.goBack.equals(goBack))
                    continue;

                double dis = GPSDistance.GetDistance(sinfo.lat(), sinfo.log(),
                        lag, log);
                if (dis < mindis) {
                    nearestStopInfo = sinfo;
                    mindis = dis;
                }
            }
        } catch (Exception ee) {
        }
        return nearestStopInfo;
    }

    /**
     * Opens the route's stop list. "GoBack" is left out when goBack is -1, and the stop ids are
     * left out when null.
     */
    public void showRouteStopActivity(Context context, String RouteId, String StopId,
            String stopLocationId, double stopLag, double stopLog, int goBack) {
        Intent i = new Intent(context, RouteStopActivity.class);
        if (goBack != -1)
            i.putExtra("GoBack", goBack);
        i.putExtra("RouteID", RouteId);
        if (StopId != null)
            i.putExtra("StopID", StopId);
        if (stopLocationId != null)
            i.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
        i.putExtra("Lagitude", stopLag);
        i.putExtra("Logitude", stopLog);
        i.putExtra("Language", mLanguage);
        context.startActivity(i);
    }

    /**
     * Splits the bus placeId on ":" and needs at least three parts. Favorite stop names give
     * "BusPositionSTOPNAME…:name:…", so ss[1] is the stop name. Buses and other favorites give
     * "BusPosition<stop>:<route>:<direction>[:trip]", so ss[1] is the route id. Other ids return
     * without acting.
     */
    public void showRouteStopActivity(NearbyInfo ninfo) {
        try {
            String[] ss = ninfo.placeId.split(":");
            if (ss.length < 3)
                return;
            if (ss[0].contains("STOPNAME")) {
                try {
                    String stopName = ss[1];
                    showOneStopActivity(mContext,
                            stopName, ninfo.lat, ninfo.log, null);
                } catch (Exception ee) {
                }
                return;
            }

            // In route mode the filter becomes this one route. The map is redrawn and the route
            // controls appear with stops hidden, then the path download starts.
            if (rgGroupBusPosition.getCheckedRadioButtonId() == R.id.radioMapGroupBusPositionShowRoute) {
                RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(ss[1]);
                if (rinfo != null) {
                    mClickedRouteId = ss[1];// save the routid;
                    filteredRouteName.clear();
                    filteredRouteId.clear();
                    filteredRouteId.add(rinfo.routeId);
                    filteredRouteName.add(rinfo.name);
                    refreshCamera(mCenter, false);
                    btnResetBusStation.setVisibility(View.VISIBLE);
                    btnShowStopGo.setVisibility(View.VISIBLE);
                    btnShowStopBack.setVisibility(View.VISIBLE);
                    nowShowStopDirection = -1;
                    showStopButtonText();
                    downloadRoutePath task = new downloadRoutePath(
                            filteredRouteId);
                    task.execute();
                }
                return;

            }

            // 顯示到站時間
            String goBack = ss[2];
            // The direction comes from ss[2]. With a fourth part,
            // BusDataGateway.getTripDirection(route, ss[3]) overrides it unless it returns null.
            try {
                if (ss.length >= 4) {
                    goBack = BusDataGateway.getTripDirection(ss[1], ss[3]);
                    if (goBack == null){
                       goBack = ss[2];
                    }
                }
                // CTA buses look up their stop online. substring(11) drops the 11-character
                // "BusPosition" prefix to leave the plate number.
                if (ss[1].startsWith("cta")) {
                    mClickedRouteStopStopId = ss[1];
                    DownloadVehicleStopInfo task = new DownloadVehicleStopInfo(
                            ss[1], ss[0].substring(11));
                    task.execute();
                    return;
                }
            } catch (Exception ee) {
            }

            // Opens the stop nearest the bus in the same direction. The direction must parse as an
            // int, or the exception ends the call silently.
            ArrayList<StopInfo> stopList = ReadStopInfo
                    .getStopInfoByRouteId(ss[1]);
            if (stopList == null || stopList.size() <= 0)
                return;
            StopInfo startStopinfo = findNearestStopInfo(stopList, ninfo.lat,
                    ninfo.log, goBack);
            if (startStopinfo != null)
                showRouteStopActivity(mContext, ss[1], startStopinfo.stopId,
                        startStopinfo.stopLocationId, ninfo.lat, ninfo.log,
                        Integer.parseInt(goBack));
        } catch (Exception ee) {
        }
    }

    /**
     * 顯示單一站牌的公車到站時間
     * 
     * @param caller
     * @param stopName
     * @param lat
     * @param log
     */
    public void showOneStopActivity(Context caller, String stopName,
            double lat, double log, String routeId) {
        // Index 0 of each array is the origin from the extras, labelled as current position, and
        // index 1 is the chosen stop.
        Intent i = new Intent(caller, ShowOneStopActivity.class);
        String[] name = { Translation.translation("目前位置"), stopName };
        double[] lags = { mLat, lat };
        double[] logs = { mLog, log };

        i.putExtra("StopName", name);
        i.putExtra("Lagitude", lags);
        i.putExtra("Logitude", logs);
        i.putExtra("Language", mLanguage);
        if (routeId != null) {
            i.putExtra("RouteID", routeId);
        }
        caller.startActivity(i);
    }

    public void showFilterRouteAlertMessage() {
        try {
            // Shows at most once per instance and not at all once key 11 has been stored. The
            // checkbox starts checked, so a plain OK stores "1" and the hint stays off for good.
            if (bFirstTime == false)
                return;

            bFirstTime = false;

            String recentMode2 = RecentFilterNearStopHint
                    .readRecentMode(11);
            if (recentMode2 != null) {
                return;
            }

            AlertDialog.Builder mBuilder;
            mBuilder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            mBuilder.setCancelable(false);
            View dialogview = inflater.inflate(
                    R.layout.adaptor_confirmdialog, null);
            mBuilder.setView(dialogview);

            final TextView tvConfirm = (TextView) dialogview
                    .findViewById(R.id.tvAdaptorConfirmText);
            tvConfirm
                    .setText(Translation
                            .translation(
                                    mLanguage,
                                    "請輸入要顯示的公車的路線號碼,若要同時顯示多條路線的公車,請以分號(;)隔開,例如:218;223",
                                    "Input bus numer to select desired buses. Multiple bus numebrs are separated by semicolumn(;),ex:218;223"));

            // New York gets an example of its own route names. Errors reading the city list keep
            // the general text.
            try {
                if (Config.cityId.get(0).equals("nyc")) {
                    tvConfirm
                            .setText(Translation
                                    .translation(
                                            mLanguage,
                                            "請輸入要顯示的公車的路線號碼,若要同時顯示多條路線的公車,請以分號(;)隔開,例如:Bx46;Q25",
                                            "Input bus numer to select desired buses. Multiple bus numebrs are separated by semicolumn(;),ex: Bx46;Q25"));
                }
            } catch (Exception ee) {
            }

            CheckBox checkBoxGPS = (CheckBox) dialogview
                    .findViewById(R.id.cbAdaptorConfigm);

            checkBoxGPS.setText(Translation.translation(mLanguage,
                    "下次不再顯示", "Never show again"));

            Button btnConfirm = (Button) dialogview
                    .findViewById(R.id.btnAdaptorConfirm);
            btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
            // The checkbox rides on the button's tag so the click listener can read it without
            // another lookup.
            btnConfirm.setTag(checkBoxGPS);
            checkBoxGPS.setChecked(true);
            btnConfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Button btnv = (Button) view;
                    CheckBox cb = (CheckBox) btnv.getTag();
                    if (cb.isChecked()) {
                        RecentFilterNearStopHint
                                .writeRecentMode(
                                        "1",
                                        11);
                    }
                    // dialogHint is assigned when the dialog is shown, before any click can reach
                    // this listener.
                    dialogHint.dismiss();
                }
            });

            LayoutInflater inflaterHint = getLayoutInflater();
            View mTitle = inflaterHint.inflate(
                    R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) mTitle
                    .findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示",
                    "A little hint"));
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.alarm24yellow, 0, 0, 0);

            mBuilder.setCustomTitle(mTitle);

            dialogHint = mBuilder.show();
        } catch (Exception ee) {
        }
    }

    AlertDialog dialogHint;
    /**
     * Removes every drawn route segment and then the stop markers, because the stops belong to the
     * same route.
     */
    public void clearPolyLines() {
        try {
            while (routeShapes.size() > 0) {
                Polyline pl = routeShapes.get(0);
                pl.remove();
                routeShapes.remove(0);
            }
            clearStopMarkers();
        } catch (Exception ee) {
        }
    }

    /**
     * Tints the end-cap image by multiplying it with color, then draws it into a bitmap of its
     * intrinsic size for use as a polyline cap.
     */
    public BitmapDescriptor getEndCapIcon(Context context, int color) {
        Drawable background = ContextCompat.getDrawable(context,
                R.mipmap.endcap);
        background.setBounds(0, 0, background.getIntrinsicWidth(),
                background.getIntrinsicHeight());
        background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Bitmap bitmap = Bitmap
                .createBitmap(background.getIntrinsicWidth(),
                        background.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Downloads the shape of the route set in the background. onPostExecute replaces any route
     * lines drawn before.
     */
    public class downloadRoutePath extends
            AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
        HashSet<String> mRoutes;

        public downloadRoutePath(HashSet<String> routes) {
            mRoutes = routes;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected HashMap<String, ArrayList<LocationInfo>> doInBackground(
                Void... params) {

            // Only a set of exactly one route is drawn. Empty or multi-route sets return an empty
            // map and so draw nothing.
            if (mRoutes.size() > 1 || mRoutes.size() == 0)
                return new HashMap<String, ArrayList<LocationInfo>>();

            try {
               ArrayList<String> rts = new ArrayList<String>();
               rts.addAll(mRoutes);
            	// Routes whose id starts with "nyc" come from the gateway's encoded shapes, each
            	// decoded and simplified with tolerance 10. Any exception falls through to the
            	// general download below.
            	if (rts.get(0).startsWith("nyc")){
            		ArrayList<String> list = BusDataGateway.getRouteShape(rts.get(0), "*");
            		HashMap<String, ArrayList<LocationInfo>> allLoc = new HashMap<String, ArrayList<LocationInfo>>();
                    Iterator<?> ig = list.iterator();
                    int index = 0;
                    while (ig.hasNext()) {
                        String hashData = (String) ig.next();
                        List<LatLng> poly = PolyUtil.decode(hashData);
                        poly = PolyUtil.simplify(poly, 10);
                        
                        ArrayList<LatLng> sublist = new ArrayList<LatLng>();
                        sublist.addAll(poly);
                        ArrayList<LocationInfo> geoList = new ArrayList<LocationInfo>();
                        for (int i = 0; i < sublist.size(); i++) {
                            LatLng ll = sublist.get(i);
                            LocationInfo geo = new LocationInfo(ll.latitude, ll.longitude);
                            geoList.add(geo);
                        }
                        // Shapes are keyed "0", "1", … in list order, since only their points are
                        // used later.
                        String tripId = "" + index++;
                        allLoc.put(tripId, geoList);
                    }
                    return allLoc;
            	}
            } catch (Exception e) {
            }
            
        	            
            // The general path sends the route set to NearbyAPI and decodes the reply with
            // decodeRouteShape.
            var result = NearbyAPI.downloadRoutePath(mRoutes);
            HashMap<String, ArrayList<LocationInfo>> allLoc = BasicMapDemoActivity
                    .decodeRouteShape(result);
            return allLoc;
        }

        /**
         * Android 7.0 and later draw arrow segments and return. Otherwise one thin polyline per
         * shape is drawn.
         */
        @Override
        protected void onPostExecute(
                HashMap<String, ArrayList<LocationInfo>> allLoc) {
            try {
                // Android 7.0 (API 24) or later draws the route with arrows
                if (Build.VERSION.SDK_INT >= 24) {
                    drawLineWithArrow(allLoc);
                    return;
                }
            } catch (Exception ee) {
            }

            try {
                // Colours cycle through four entries by index, so the fifth shape (index 4) reuses
                // the first colour, 4 % 4 = 0.
                String[] linecolor = {"00ff00", "00ffff", "FFA500", "aaffdd"};
                clearPolyLines();// routeShapes clear

                Iterator<String> ir = allLoc.keySet().iterator();
                int index = 0;
                while (ir.hasNext()) {
                    String key = ir.next();
                    String color = linecolor[index % linecolor.length];
                    index++;
                    ArrayList<LatLng> list = new ArrayList<LatLng>();
                    ArrayList<LocationInfo> locList = allLoc.get(key);
                    for (int h = 0; h < locList.size(); h++) {
                        LocationInfo l = locList.get(h);
                        list.add(new LatLng(l.latitude, l.longitude));
                    }
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(list);
                    polylineOptions.width(2);
                    polylineOptions.color(Color.parseColor("#" + color));
                    Polyline routeLine = mMap.addPolyline(polylineOptions);
                    routeShapes.add(routeLine);
                }
            } catch (Exception ee) {
            }
        }

        /**
         * Draws one two-point polyline per pair of neighbouring points so each segment ends in its
         * own cap. n points give n−1 segments, and a shape with fewer than two points draws
         * nothing.
         */
        protected void drawLineWithArrow(
                HashMap<String, ArrayList<LocationInfo>> allLoc) {
            try {
                String[] linecolor = {"a569bd"};
                clearPolyLines();// routeShapes clear

                Iterator<String> ir = allLoc.keySet().iterator();
                int index = 0;
                while (ir.hasNext()) {
                    String key = ir.next();
                    String color = linecolor[index % linecolor.length];
                    index++;
                    ArrayList<LatLng> list = new ArrayList<LatLng>();
                    ArrayList<LocationInfo> locList = allLoc.get(key);

                    // 產生一個表記線的結尾用的圖案
                    BitmapDescriptor icon = getEndCapIcon(mContext,
                            Color.parseColor("#" + color));
                    
                    for (int h = 0; h < locList.size() - 1; h++) {
                        LocationInfo l0 = locList.get(h);
                        LocationInfo l1 = locList.get(h + 1);
                        LatLng ll0 = new LatLng(l0.latitude, l0.longitude);
                        LatLng ll1 = new LatLng(l1.latitude, l1.longitude);

                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.add(ll0, ll1);
                        polylineOptions.width(5);
                        polylineOptions.color(Color.parseColor("#" + color));

                        polylineOptions.startCap(new RoundCap());
                        // CustomCap's second argument is the stroke width, in pixels, at which the
                        // cap image appears at its native size.
                        CustomCap customCap = new CustomCap(icon, 4);
                        polylineOptions.endCap(customCap);
                        polylineOptions.jointType(JointType.ROUND);

                        Polyline routeLine = mMap.addPolyline(polylineOptions);
                        routeShapes.add(routeLine);
                    }

                }
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Favorite mode flag, set from the "ShowFavoriteStop" extra and flipped by the menu item.
     */
    boolean bShowFavoriteStop = false;
    /**
     * Null until favorite mode is first set up by setFavroiteStopParams. showFavoriteStopMarker
     * reads it.
     */
    ArrayList<StopInfo> favoriteStops = null;
    Button btnResetBusStation;
    Button btnShowStopGo;
    Button btnShowStopBack;
    EditText edRouteFilter;
    RadioGroup rgGroupBusPosition;
    /**
     * Radius of the last refresh in metres. The timer skips its query until refreshCamera has set
     * it.
     */
    Double lastVisibleRadius = null;
    /**
     * Favorite stop markers, drawn once and then left alone until removeFavoriteStopMarker clears
     * them and resets the flag.
     */
    ArrayList<Marker> favoriteStopMarker = new ArrayList<Marker>();
    boolean bFavoriteStopMarkerShowed = false;
    /**
     * Runs on the Timer thread. With a known radius and centre, it sends a BusPosition query with
     * parameter "1" and drops the result. It then posts message 1 so refreshCamera runs on the UI
     * thread.
     */
    public class timerRefreshPosition extends TimerTask {

        @Override
        public void run() {
            if (lastVisibleRadius != null && mCenter != null && mType.equals("BusPosition")) {
                NearbyAPI napi = new NearbyAPI(mLanguage, mCityCode);
                napi.queryNearbyInfo(mCenter.latitude, mCenter.longitude,
                    mType, lastVisibleRadius, null, 2, "1");
            }
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Posts showADS to the UI thread, since TimerTask runs on a background thread.
     */
    public class timerAds extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }

    /**
     * Created while the activity is built, so messages are handled on the main thread. BusPosition
     * refreshes with bRefresh false, other types with true.
     */
    public Handler refreshMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCenter != null) {
                if (mType.equals("BusPosition")) {
                    refreshCamera(mCenter, false);
                } else {
                    refreshCamera(mCenter, true);
                }
            }
        }
    };

    /**
     * Rebuilds the markers for the current view. It picks the icon, removes old markers, measures
     * the visible radius and queries NearbyAPI. Results outside the bounds are dropped, bus and
     * mask results are filtered by route, and each survivor becomes a marker styled by its placeId
     * prefix. Favorite stops and the ad view are updated last.
     */
    public void refreshCamera(LatLng target, boolean bRefresh) {
        if (mType != null && mType.equals("highwaycamera")
                && bShowedTrafficCongestion)
            return;

        // Falls back to the gps32 icon when the type has no icon. Type names containing "bike" or
        // "luggage" override it.
        int drawable_id = NearbyTypes.getTypeIcon(mType);
        BitmapDescriptor bdShow = null;
        if (drawable_id == -1)
            bdShow = BitmapDescriptorFactory.fromResource(R.drawable.gps32);
        else
            bdShow = BitmapDescriptorFactory.fromResource(drawable_id);

        if (mTypeName.toLowerCase().contains("bike")) {
            bdShow = BitmapDescriptorFactory.fromResource(R.drawable.bike32);
        } else if (mTypeName.toLowerCase().contains("luggage")) {
            bdShow = BitmapDescriptorFactory.fromResource(R.drawable.luggage32);
        }

        // Removal comes before adding. For BusPosition and MASK every old marker goes, so each
        // refresh fully replaces them.
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        LatLngBounds region = vr.latLngBounds;
        removeNonVisibleMarkers(region);

        double radius = calculateVisibleRadius(vr);
        lastVisibleRadius = radius;

        NearbyAPI napi = new NearbyAPI(mLanguage, mCityCode);
        String name = NearbyTypes.getName(mType);
        String type = mType;
        // Types without a known name are sent as keywords: a spoken "bakery" becomes
        // "KEYWORD:bakery".
        if (name == null || name.isEmpty())
            type = "KEYWORD:" + mType;

        // For BusPosition, bRefresh true, from the first camera change and non-bus timer messages,
        // sends "1". Camera moves and bus timer ticks send "0".
        if (mType.equals("BusPosition")) {
            if (bRefresh) {
                mNearbyParameter = "1";
            } else {
                mNearbyParameter = "0";
            }
        }
        NearbyQueryInfo pinfo = napi.queryNearbyInfo(target.latitude,
                target.longitude, type, radius, null, 2, mNearbyParameter);
        if (pinfo != null && pinfo.nearbyInfoList != null) {
            ArrayList<NearbyInfo> plist = new ArrayList<NearbyInfo>();
            // Keeps only results inside the visible bounds, even when the query radius reaches
            // beyond them.
            for (int i = 0; i < pinfo.nearbyInfoList.size(); i++) {
                NearbyInfo ninfo = pinfo.nearbyInfoList.get(i);
                if (!region.contains(new LatLng(ninfo.lat, ninfo.log)))
                    continue;

                plist.add(ninfo);
            }

            // Favorite mode with no routes in the filter shows nothing. Otherwise, for bus and
            // mask types, the list goes through filterNearbyInfoByNear with the route id set and
            // the centre.
            if (mType.equals("BusPosition") || mType.equals("MASK")) {
                if (bShowFavoriteStop && filteredRouteName.size() == 0)
                    plist = new ArrayList<NearbyInfo>();
                else
                	plist = NearbyAPI.filterNearbyInfoByNear(plist,
                        filteredRouteId, target.latitude, target.longitude);
            }

            for (Iterator<NearbyInfo> ig = plist.iterator(); ig.hasNext();) {
                NearbyInfo ninfo = ig.next();
                MarkerOptions option = new MarkerOptions();
                option.position(new LatLng(ninfo.lat, ninfo.log));
                String title = ninfo.name;

                // Mask addresses are "@@" parts: part 2 is adult stock and part 3 child stock. A
                // five-part address adds the phone in part 1 and a note in part 4. The marker icon
                // is the rendered count badge view.
                if (ninfo.placeId.startsWith("MASK")) {
                	LayoutInflater inflater = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                	View v = inflater.inflate(R.layout.map_icon_buslocation, null);
                	TextView tvBusLocationPlatenum = (TextView) v.findViewById(R.id.tvBusLocationPlatenum);
                	String[] sss0 = ninfo.address.split("@@");
                	if (mLanguage.toLowerCase().contains("en")){
                		tvBusLocationPlatenum.setText("Adult:" + sss0[2] +"\nChild:" + sss0[3]);
                	}else{
                	    tvBusLocationPlatenum.setText("成人:" + sss0[2] +"\n兒童:" + sss0[3]);
                	}
                	tvBusLocationPlatenum.setTextColor(Color.parseColor("#ffff00"));
                    tvBusLocationPlatenum.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));

                    ImageView ivBusLocationIcon = (ImageView) v.findViewById(R.id.ivBusLocationIcon);
                    String[] sss = ninfo.address.split("@@");
                    String addr = sss[0];
                    String tel = "";
                    String note = "";
                    // A note other than "-" becomes an extra title line.
                    if (sss.length == 5){
                    	note = sss[4];
                    	if (!note.equals("-"))
                    		tel = "\n" + note;
                    	
                    	int drawableId;
    			        // Stock picks the icon. Example: adult "0" and child "12" gives the
    			        // child-only icon, and both "0" gives the none icon.
    			        if (sss[2].equals("0") && !sss[3].equals("0")) //no adult mask, but child masks
    			        	drawableId = R.drawable.maskchildsmall;
    			        else if (!sss[2].equals("0") && sss[3].equals("0")) //adult masks, but no child mask
    			        	drawableId = R.drawable.maskadultsmall;
    			        else if (!sss[2].equals("0") && !sss[3].equals("0")) // both masks
    			        	drawableId = R.drawable.maskallsmall;
    			        else
    			            drawableId = R.drawable.masknonesmall;
    			            
    			        ivBusLocationIcon.setImageDrawable(getResources().getDrawable(drawableId));
                    }
                    

                    BitmapDescriptor maskicon = BitmapDescriptorFactory
                            .fromBitmap(createDrawableFromView(mContext, v));
                    option.icon(maskicon);
                    option.snippet(composeSnippet(ninfo));
                    
                    // Five-part addresses replace the address line with adult, child, address,
                    // phone and a street-view hint.
                    if (sss.length == 5){
                    	if (mLanguage.equals("En")){
                    		addr = "Adult:" + sss[2] + "\nChildren:" + sss[3] + "\nAddress:" + addr + "\nTel:" + sss[1] + "\n(Street View)";                	
                    	}else{
                    		addr = "成人口罩:" + sss[2] + "\n兒童口罩:" + sss[3] + "\n地址:" + addr + "\n電話:" + sss[1] + "\n(街景)";
                    	}
                    }
                    
                    String dis = String.format("%.0f", GPSDistance.GetDistance(ninfo.lat, ninfo.log, mLat, mLog));
                    String sssss = Translation.translation(mLanguage, "距離:", "Distance:") + dis + Translation.translation(mLanguage, "公尺", "m");
                    option.title(title + tel + "\n" + sssss + "\n" + addr);                    
                    Marker marker = mMap.addMarker(option);
                    existMarkers.add(marker);
                } else if (ninfo.placeId.startsWith("BusPosition")) {
                    String[] ss = ninfo.placeId.split(":");
                    // A bus is drawn when its id has fewer than three parts or its route id (part
                    // 1) is known to ReadBusInfoDB.
                    if (ss.length < 3 || ReadBusInfoDB.getRouteInfo(ss[1]) != null) {
                        option.title(title);

                        LayoutInflater inflater = (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View v = inflater.inflate(R.layout.map_icon_buslocation, null);
                        boolean bLowFloor = false;
                        try{
                        	// The name is "route\nplate", or just a plate when there is no
                        	// newline.
                        	String[] sss = ninfo.name.split("\n");
                        	String platenum = "";
                        	String routeName = "";
                        	if (sss.length >= 2){
                        		platenum = sss[1];
                        		routeName = sss[0];
                        	}else{
                        		platenum = sss[0];
                        	}
                        	TextView tvBusLocationPlatenum = (TextView) v.findViewById(R.id.tvBusLocationPlatenum);
                        	TextView tvBusLocationPlatenumSub = (TextView) v.findViewById(R.id.tvBusLocationPlatenumSub);
                        	// && binds tighter than ||, so a label shows in favorite mode or when
                        	// present and zoomed in far enough. Example: zoom 14 outside favorite
                        	// mode shows the route name but not the plate, which needs 16.
                        	if (bShowFavoriteStop || !routeName.isEmpty() && mZoomLevel >= 13){
                        	   tvBusLocationPlatenum.setVisibility(View.VISIBLE);
                        	   tvBusLocationPlatenum.setTextColor(Color.parseColor("#ffff00"));
                               tvBusLocationPlatenum.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                               tvBusLocationPlatenum.setText(routeName);
                        	}else{
                        		tvBusLocationPlatenum.setVisibility(View.GONE);
                        	}
                        	
                        	if (bShowFavoriteStop || !platenum.isEmpty() && mZoomLevel >= 16){
                        		tvBusLocationPlatenumSub.setVisibility(View.VISIBLE);
                        		tvBusLocationPlatenumSub.setTextColor(Color.parseColor("#ffaa00"));
                        		tvBusLocationPlatenumSub.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                        		tvBusLocationPlatenumSub.setText(platenum);
                        	}else{
                        		tvBusLocationPlatenumSub.setVisibility(View.GONE);
                        	}
                        	
                        	// The plate decides whether the low-floor icon set is used.
                        	bLowFloor = LowFloorBus.isLowFloorBus(platenum);
                        }catch(Exception ee2){}
                        
                        ImageView ivBusLocationIcon = (ImageView) v
                                .findViewById(R.id.ivBusLocationIcon);

                        // A bus's address holds its heading, which becomes the marker rotation. An
                        // empty or non-numeric address leaves 0.
                        int rotation = 0;
                        try {
                            if (!ninfo.address.isEmpty())
                                rotation = (int) Double
                                        .parseDouble(ninfo.address);
                        } catch (Exception ee) {
                        }

                        // Below zoom 11 the smaller icon pairs are used. NearbyAPI.getDrawable
                        // chooses one of each pair from the address value.
                        if (mZoomLevel < 11){
                        	if (bLowFloor) ivBusLocationIcon.setImageDrawable(getResources().getDrawable(NearbyAPI.getDrawable(ninfo.address, new int[]{R.drawable.carlow42180902, R.drawable.carlow42902})));
                        	else ivBusLocationIcon.setImageDrawable(getResources().getDrawable(NearbyAPI.getDrawable(ninfo.address, new int[]{R.drawable.car42180902, R.drawable.car42902})));
                        }else{
                            if (bLowFloor) ivBusLocationIcon.setImageDrawable(getResources().getDrawable(NearbyAPI.getDrawable(ninfo.address, new int[]{R.drawable.carlow4218090, R.drawable.carlow4290})));
                            else ivBusLocationIcon.setImageDrawable(getResources().getDrawable(NearbyAPI.getDrawable(ninfo.address, new int[]{R.drawable.car4218090, R.drawable.car4290})));
                        }

                        BitmapDescriptor busLocation = BitmapDescriptorFactory
                                .fromBitmap(createDrawableFromView(mContext, v));
                        option.icon(busLocation).rotation(rotation);
                        option.snippet(composeSnippet(ninfo));
                        Marker marker = mMap.addMarker(option);
                        existMarkers.add(marker);
                    }
                } else {
                    // Bike addresses are "@@" parts starting with the location. Five parts add
                    // bikes in part 2, docks in part 3 and a service flag in part 4. Two parts add
                    // a total count in part 1.
                    if (ninfo.placeId.startsWith("bike")) {
                        String[] ss = ninfo.address.split("@@");
                        String addr = ss[0];
                        // "0" docks are shown as "-". Icon priority: service flag "0" is gray,
                        // then no docks orange, then no bikes yellow, else normal. Example:
                        // "Addr@@x@@3@@0@@1" has 3 bikes and no docks, so it gets the orange icon.
                        if (ss.length == 5) {
                            String tempbike = ss[3];
                            if (tempbike.equals("0"))
                                tempbike = "-";
                            String bikeInfo = "";
                            if (mLanguage.equals("En")) {
                                bikeInfo = "<big><font color=\"#0000cc\">●Available Bike:"
                                        + ss[2]
                                        + "<br>●Available docks:"
                                        + tempbike
                                        + "</font></big><br>-Location:\n"
                                        + addr;
                            } else {
                                bikeInfo = "<big><font color=\"#0000cc\">●可借車輛:"
                                        + ss[2]
                                        + "<br>●剩餘空位:"
                                        + tempbike
                                        + "</font></big><br>-地點:" + addr;
                            }
                            addr = bikeInfo;
                            bdShow = BitmapDescriptorFactory
                                    .fromResource(R.drawable.bike32);
                            if (ss[4].equals("0")) {
                                bdShow = BitmapDescriptorFactory
                                        .fromResource(R.drawable.bike32gray);
                            } else if (ss[3].equals("0")) {
                                bdShow = BitmapDescriptorFactory
                                        .fromResource(R.drawable.bike32orange);
                            } else if (ss[2].equals("0")) {
                                bdShow = BitmapDescriptorFactory
                                        .fromResource(R.drawable.bike32yellow);
                            } else {
                                bdShow = BitmapDescriptorFactory
                                        .fromResource(R.drawable.bike32);
                            }
                        } else if (ss.length == 2) {
                            String bikeInfo = "";
                            if (mLanguage.equals("En")) {
                                bikeInfo = "<big><font color=\"#0000cc\">●TotalBikes:"
                                        + ss[1]
                                        + "</font></big><br>-Addr:"
                                        + addr;
                            } else {
                                bikeInfo = "<big><font color=\"#0000cc\">●全部車輛:"
                                        + ss[1]
                                        + "</font></big><br>-地點" + addr;
                            }
                            addr = bikeInfo;
                            bdShow = BitmapDescriptorFactory
                                    .fromResource(R.drawable.bike32);
                        }
                        // The bike title carries HTML, which the info window renders with
                        // Html.fromHtml.
                        title += "<br>" + addr;
                    }

                    // Luggage titles add the distance from the origin, the address and a booking
                    // hint.
                    if (ninfo.placeId.startsWith("luggage")) {
                        String addr = ninfo.address;
                        String srcpic = Translation
                                .translation(mLanguage,
                                        "(點此預約行李寄放櫃)",
                                        "(Click for booking)");
                        String dis = String.format("%.0f", GPSDistance.GetDistance(ninfo.lat, ninfo.log, mLat, mLog));
                        String sSrc = Translation.translation(mLanguage, "距離:", "Distance:") + dis + Translation.translation(mLanguage, "公尺", "m");
                        title += "\n" + sSrc + "\n" + addr + "\n" + srcpic;
                    }

                    // Road cameras add a live-view hint. Taxi stands add a street-view hint only
                    // when attractions are enabled.
                    if (ninfo.placeId.startsWith("highwaycamera")
                            || ninfo.placeId.startsWith("trafficcamera")) {
                        title += Translation
                                .translation(mLanguage,
                                        "\n(點此看即時路況)",
                                        "\n(view realtime camera))");
                    }
                    if (ninfo.placeId.startsWith("TAXISTAND") && Config.bEnableNearbyAttraction(1)) {
                    	title += Translation
                                .translation(mLanguage,
                                        "\n(點此看街景)",
                                        "\n(Street View)");
                    }
                    
                    if (ninfo.placeId.startsWith("TAIWANOIL")) {
                        title += "\n" + ninfo.address;
                    }

                    if (ninfo.placeId.startsWith("TWSUPERMART")) {
                        title += "\n" + ninfo.address;
                    }

                    // Tourism places add a details hint, because clicking their window downloads
                    // attraction text.
                    if (NearbyAPI.isTourismGroup(ninfo.placeId)) {
                        title += Translation
                                .translation(mLanguage,
                                        "\n(點此看詳細內容)",
                                        "\n(Click for Detail)");
                    }
                    // Every other marker keeps its snippet so the click handlers can rebuild its
                    // NearbyInfo.
                    option.title(title);
                    option.snippet(composeSnippet(ninfo));
                    option.icon(bdShow);
                    Marker marker = mMap.addMarker(option);
                    existMarkers.add(marker);
                }
            }
        }

        // Favorite stop markers are added or removed after the bus markers, according to the
        // current mode.
        try {
            if (mType.equals("BusPosition")) {
                if (bShowFavoriteStop) {
                    showFavoriteStopMarker();
                } else {
                    removeFavoriteStopMarker();
                }
            }

            // The ad view stays INVISIBLE until some refresh has shown markers. A later empty view
            // does not hide it again.
            int nMarkers = existMarkers.size();
            if (nMarkers > 0)
                bAlreadyVisibled = true;
            if (nMarkers == 0 && bAlreadyVisibled == false) {
                if (mAdView != null && mAdView.getVisibility() != View.GONE) {
                    mAdView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mAdView != null && mAdView.getVisibility() == View.INVISIBLE)
                {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Each text change recomputes the route filter, redraws the buses and removes any drawn route
     * path and its stops.
     */
    TextWatcher twChanged = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The flag is reset in finally, so an exception cannot leave the filter stuck off.
            if (skipOnChange)
                return;
            skipOnChange = true;
            try {
                String speech = s.toString();
                filteredRouteName = getPossibleRoute(speech);
                refreshCamera(mCenter, false);
                clearPolyLines();
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                skipOnChange = false;
            }
        }
    };

    /**
     * Hides the route controls and clears drawn paths. Emptying the text then runs the watcher,
     * which clears the id filter through getPossibleRoute("").
     */
    View.OnClickListener clickCancelFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnResetBusStation.setVisibility(View.GONE);
            btnShowStopGo.setVisibility(View.GONE);
            btnShowStopBack.setVisibility(View.GONE);
            clearPolyLines();
            edRouteFilter.setText("");
        }
    };

    /**
     * Downloads and decodes an image from url. An empty or null url, or any Throwable while
     * reading, yields null.
     */
    public class MyDownloadThread implements Callable<Bitmap> {
        String url;

        public MyDownloadThread(String url) {
            this.url = url;
        }

        @Override
        public Bitmap call() throws Exception
        {
            Bitmap bitmap = null;
            try {
                if (this.url != null && !this.url.isEmpty()) {
                    URL urls = new URL(this.url);
                    bitmap = BitmapFactory.decodeStream(urls.openStream());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return bitmap;
        }
    }

    /**
     * Runs on both gaining and losing focus. showFilterRouteAlertMessage's own once-only check
     * keeps it to a single dialog.
     */
    View.OnFocusChangeListener clickEdRouteFilter = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            showFilterRouteAlertMessage();
        }
    };

    /**
     * Toggles the info window of the last clicked marker. It does nothing before any click.
     */
    View.OnClickListener clickShowHideInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (lastMarker == null)
                    return;
                bShowDetailMarker = !bShowDetailMarker;
                if (bShowDetailMarker) {
                    lastMarker.showInfoWindow();
                } else {
                    lastMarker.hideInfoWindow();
                }
            } catch (Exception ee) {
            }
        }
    };

    /**
     * Drops the chosen route's lines and controls. Favorite mode restores the favorite routes as
     * the filter, and otherwise emptying the text resets it through the watcher.
     */
    View.OnClickListener clickResetBusPosition = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearPolyLines();
            btnResetBusStation.setVisibility(View.GONE);
            btnShowStopGo.setVisibility(View.GONE);
            btnShowStopBack.setVisibility(View.GONE);

            if (bShowFavoriteStop) {
                setFilteredRouteIdRouteNameForFavoriteStop(favoriteStops);
            } else {
                edRouteFilter.setText("");
            }
        }
    };

    /**
     * Draws the chosen route's stops for one direction in sequenceNo order. direction is compared
     * as the string "0" or "1" against goBack. Labels count only the drawn stops, so the first
     * stop of direction 1 is labelled "1" even if it sits mid-list.
     */
    public void showStopMarkers(int direction) {
        try {
            if (mClickedRouteId == null || mClickedRouteId.isEmpty())
                return;
            ArrayList<StopInfo> slist = ReadStopInfo
                    .getStopInfoByRouteId(mClickedRouteId);
            if (slist == null)
                return;

            ArrayList<StopInfo> sortedList = new ArrayList<StopInfo>();
            sortedList.addAll(slist);
            Collections.sort(sortedList, new Comparator<StopInfo>() {
                @Override
                public int compare(StopInfo lhs, StopInfo rhs) {
                    if (lhs.sequenceNo < rhs.sequenceNo)
                        return -1;
                    if (lhs.sequenceNo > rhs.sequenceNo)
                        return 1;
                    return 0;
                }
            });

            int showedStopSequence = 1;
            for (int i = 0; i < sortedList.size(); i++) {
                StopInfo sinfo = sortedList.get(i);
                if (!sinfo.goBack.equals("" + direction))
                    continue;
                MarkerOptions option = new MarkerOptions();
                option.position(new LatLng(sinfo.lat(), sinfo.log()));
                IconGenerator mIconGenerator = new IconGenerator(mContext);
                mIconGenerator.setStyle(6);
                mIconGenerator.setContentPadding(2, 0, 2, 0);
                mIconGenerator.setTextSize(10);
                BitmapDescriptor bdShow = BitmapDescriptorFactory
                        .fromBitmap(mIconGenerator.makeIcon(showedStopSequence
                                + " " + sinfo.name()));
                option.icon(bdShow);
                option.title(sinfo.name());
                showedStopSequence++;
                Marker marker = mMap.addMarker(option);
                stopMarkers.add(marker);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Removes the stop markers from the front of the list until it is empty.
     */
    public void clearStopMarkers() {
        try {
            while (stopMarkers.size() > 0) {
                Marker stopMarker = stopMarkers.get(0);
                stopMarker.remove();
                stopMarkers.remove(0);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Go button cycle: showing go stops hides them and returns to -1. Showing back stops clears
     * those first, then go stops are drawn and the state becomes 0.
     */
    View.OnClickListener clickShowStopGo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nowShowStopDirection == 0) {
                nowShowStopDirection = -1;
                clearStopMarkers();
                showStopButtonText();
                return;
            }

            if (nowShowStopDirection == 1) {
                clearStopMarkers();
            }
            nowShowStopDirection = 0;
            showStopButtonText();
            showStopMarkers(0);
        }
    };

    /**
     * Same cycle as the go button, for direction 1.
     */
    View.OnClickListener clickShowStopBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nowShowStopDirection == 1) {
                nowShowStopDirection = -1;
                clearStopMarkers();
                showStopButtonText();
                return;
            }

            if (nowShowStopDirection == 0) {
                clearStopMarkers();
            }
            nowShowStopDirection = 1;
            showStopButtonText();
            showStopMarkers(1);
        }
    };

    /**
     * Each state labels the shown direction's button "hide" and the other "show". State -1 labels
     * both "show".
     */
    public void showStopButtonText() {
        if (nowShowStopDirection == -1) {
            btnShowStopGo.setText(Translation.translation(mLanguage,
                    "顯示去程站牌", "show Go-Stops"));
            btnShowStopBack.setText(Translation.translation(mLanguage,
                    "顯示回程站牌", "show Back-Stops"));
        }

        if (nowShowStopDirection == 0) {
            btnShowStopGo.setText(Translation.translation(mLanguage,
                    "隱藏去程站牌", "hide Go-Stops"));
            btnShowStopBack.setText(Translation.translation(mLanguage,
                    "顯示回程站牌", "show Back-Stops"));
        }

        if (nowShowStopDirection == 1) {
            btnShowStopGo.setText(Translation.translation(mLanguage,
                    "顯示去程站牌", "show Go-Stops"));
            btnShowStopBack.setText(Translation.translation(mLanguage,
                    "隱藏回程站牌", "hide Back-Stops"));
        }
    }

    // 切換顯示國道省道擁擠路段與路況攝影機
    View.OnClickListener clickShowHideTrafficCongestion = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turning congestion on clears the whole map and downloads the lines, while
            // refreshCamera returns early. Turning it off redraws markers at the current camera
            // target.
            bShowedTrafficCongestion = !bShowedTrafficCongestion;
            Button buttonShowInfo = (Button) findViewById(R.id.imgShowInfo);
            if (bShowedTrafficCongestion) {
                mMap.clear();
                buttonShowInfo.setText(Translation.translation(mLanguage,
                        "顯示攝影機", "ShowCamera"));
                DownloadTrafficCongestionTask task = new DownloadTrafficCongestionTask();
                task.execute();
            } else {
                buttonShowInfo.setText(Translation.translation(mLanguage,
                        "顯示國道省道\n擁擠路段", "ShowCongestion"));
                LatLng target = mMap.getCameraPosition().target;
                refreshCamera(target, false);
            }
        }
    };

    /**
     * Draws congestion as 15-pixel red two-point segments. They are not kept in routeShapes, so
     * clearPolyLines does not remove them.
     */
    public class DownloadTrafficCongestionTask extends
            AsyncTask<Void, Void, ArrayList<ArrayList<LocationInfo>>> {

        @Override
        protected void onPreExecute() {

            barProgressDialog = ProgressDialog
                    .show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected ArrayList<ArrayList<LocationInfo>> doInBackground(
                Void... params) {
            ArrayList<ArrayList<LocationInfo>> allList = ArrivalTimeDownloader
                    .downloadTrafficCongestion();
            return allList;
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<LocationInfo>> allList) {
            try {
                if (barProgressDialog != null
                        && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }

                // The map can still be missing when the download ends, and then nothing is drawn.
                if (mMap == null)
                    return;

                ArrayList<LatLng> list = new ArrayList<LatLng>();
                Iterator<?> ir = allList.iterator();
                while (ir.hasNext()) {
                    ArrayList<LocationInfo> locList = (ArrayList<LocationInfo>) ir
                            .next();
                    for (int h = 0; h < locList.size() - 1; h++) {
                        LocationInfo l0 = locList.get(h);
                        LocationInfo l1 = locList.get(h + 1);
                        LatLng ll0 = new LatLng(l0.latitude, l0.longitude);
                        LatLng ll1 = new LatLng(l1.latitude, l1.longitude);

                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.add(ll0, ll1);
                        polylineOptions.width(15);
                        polylineOptions.color(Color.parseColor("#ff0000"));
                        polylineOptions.startCap(new RoundCap());
                        Polyline routeLine = mMap.addPolyline(polylineOptions);
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    
    /**
     * 將目前定位位置，與指定的地址戶起來，顯示出走路路徑規劃
     */
    public void showWalkPathButton(boolean bEnable) {
        try {
            LinearLayout llSearch = (LinearLayout) findViewById(R.id.llMapSearchWalkPath);
            // The walk-path bar shows only when asked and when Config.enableWalkPathPlanBike is
            // set. Map clicks pass false to hide it.
            if (bEnable && Config.enableWalkPathPlanBike) {
                llSearch.setVisibility(View.VISIBLE);

                Button btnSearch = (Button) findViewById(R.id.btnMapSearchWalkPath);
                btnSearch.setText(Translation.translation(mLanguage,
                        "步行路線規劃", "Walk Path Plan"));
                btnSearch.setOnClickListener(clickShowWalkPath);
            } else {
                llSearch.setVisibility(View.GONE);
            }

        } catch (Exception ee) {
        }
    }

    /**
     * Reuses the walk-path bar for nearby-bus and street-view buttons. The bus button is kept only
     * when the first city id is "any" or "twn". With both buttons the bar is widened to
     * toPixel(200).
     */
    public void showNearbyBusButton(boolean bEnable){
      try {          
          LinearLayout llSearch = (LinearLayout) findViewById(R.id.llMapSearchWalkPath);
          int widthDivide = 0;
          if (bEnable) {
              llSearch.setVisibility(View.VISIBLE);

              Button btnSearch = (Button) findViewById(R.id.btnMapSearchWalkPath);
              btnSearch.setText(Translation.translation(mLanguage, "附近\n公車", "Nearby\nBus"));
              btnSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus48, 0, 0, 0);
              btnSearch.setOnClickListener(clickNearbyBus);
              String twcity = Config.cityId.get(0);
              if (twcity.equals("any") || twcity.equals("twn")){
                 widthDivide++;
              }else{
            	 btnSearch.setVisibility(View.GONE);
              }
              
              btnSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
              mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
              
              Button btnStreetView = (Button) findViewById(R.id.btnMapSearchStreetView);
              btnStreetView.setVisibility(View.VISIBLE);
              btnStreetView.setText(Translation.translation(mLanguage, "附近\n街景", "Street\nView"));
              btnStreetView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.street48, 0, 0, 0);
              btnStreetView.setOnClickListener(clickNearbyStreetView);
              widthDivide ++;
              btnStreetView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
              mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));                  
              
              if (widthDivide > 1){
            	  ViewGroup.LayoutParams params = llSearch.getLayoutParams();
            	  params.width = ShowDetailInfo.toPixel(mContext, 200);
            	  llSearch.setLayoutParams(params);
              }              
          } else {
              llSearch.setVisibility(View.GONE);
          }

      } catch (Exception ee) {
      }
  }
    
    
    /**
     * Any map click that misses a marker hides the walk-path bar.
     */
    GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            try {
                showWalkPathButton(false);
            } catch (Exception ee) {
            }
        }
    };
    
    /**
     * Plans a walk from the origin to the last clicked marker. Its name is the title up to the
     * first newline and first "<br>", so "Station A<br>…" gives "Station A".
     */
    View.OnClickListener clickShowWalkPath = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	if (lastMarker == null) return;
            	  
                LatLng latlngDestination = lastMarker.getPosition();
                String name = lastMarker.getTitle();
                String[] ss = name.split("\n");
                String[] ss1 = ss[0].split("<br>");
                ShowStopWalkPath walkPath = new ShowStopWalkPath();
                walkPath.setOriginal(mTitle);
                walkPath.processWalkPath(mContext, mActivity, ss1[0], mLat,
                        mLog, latlngDestination.latitude,
                        latlngDestination.longitude, mLanguage);
            } catch (Exception ee) {
            }
        }
    };
    
    /**
     * Opens nearby stops around the last clicked marker, passing its title as the address.
     */
    View.OnClickListener clickNearbyBus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	if (lastMarker == null) return;
            	  
                LatLng latlngDestination = lastMarker.getPosition();
                String name = lastMarker.getTitle();
                
                Intent i = new Intent(mContext, MainNearStopActivity.class);
                i.putExtra("Language", mLanguage);
                i.putExtra("lagitude", latlngDestination.latitude);
                i.putExtra("logitude", latlngDestination.longitude);
        		i.putExtra("TONEARESTSTOP", "0");
        		i.putExtra("address", name);
                startActivity(i);              
            } catch (Exception ee) {
            }
        }
    };
    
    /**
     * Opens street view at the last clicked marker's position.
     */
    View.OnClickListener clickNearbyStreetView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	if (lastMarker == null) return;
            	  
                LatLng latlngDestination = lastMarker.getPosition();
                ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, latlngDestination.latitude, latlngDestination.longitude);
            } catch (Exception ee) {
            }
        }
    };
    
    /**
     * Reads favorite keys of the form "stop:route[:lang]". It skips TRA and THSR keys and keys
     * with one part. STOPNAME keys must match the current language and have a four-part "@@"
     * value, and ROUTENAME keys become route entries. TOUR keys are skipped, and other keys match
     * a stop of that route from ReadStopInfo. An empty result shows a toast.
     */
    public ArrayList<StopInfo> readFavoriteStopRoutes() {
        ArrayList<StopInfo> routeIdList = new ArrayList<StopInfo>();
        try {
            HashMap<String, String> fmap = FavoriteStop.readFavoriteStop();
            Set<String> keyString = fmap.keySet();
            Iterator<String> ig = keyString.iterator();
            HashSet<String> needPlatformHashString = new HashSet<String>();
            while (ig.hasNext()) {
                String kk = ig.next();
                String[] ss = kk.split(":");
                if (ss[0].startsWith("TRA") || ss[0].startsWith("THSR"))
                    continue;
                if (ss.length < 2)
                    continue;
                String stopId = ss[0];
                String routeId = ss[1];
                if (stopId.equals("STOPNAME")) {
                    if (ss.length != 3 || !ss[2].equals(mLanguage))
                        continue;
                    String ssss = fmap.get(kk);
                    String[] sss = ssss.split("@@");
                    // A STOPNAME entry keeps the name, coordinates and route list, with "^^"
                    // turned into ",". Later code finds it by a routeId starting with STOPNAME and
                    // reads platform and plateNum as latitude and longitude.
                    if (sss.length == 4) {
                        StopInfo st22 = new StopInfo(
                                "STOPNAME", routeId, sss[0], sss[3].replace(
                                        "^^", ","), 0, 0, "" + sss[1],
                                "" + sss[2]);
                        st22.estimateTime = 1;
                        st22.nameEng = ssss;
                        routeIdList.add(st22);
                    }

                    continue;
                }

                // A route-only favorite takes the part after ":" in its value as platNum,
                // defaulting to "0".
                if (stopId.equals("ROUTENAME") || stopId.equals("routename")) {// it is routeid, not stopid
                    if (ss.length == 2) {
                        String ssss = fmap.get(kk);

                        String platNum = "0";
                        String[] ssr = null;
                        if (ssss != null) {
                            ssr = ssss.split(":");
                            if (ssr.length > 1)
                                platNum = ssr[1];
                        }

                        StopInfo st22 = new StopInfo(
                                stopId, routeId, "", platNum, 0, 0, "", "");
                        st22.estimateTime = 0;
                        routeIdList.add(st22);
                    }
                    continue;
                }

                if (stopId.equals("TOUR")) {
                    continue;
                }

                ArrayList<StopInfo> sinfo = ReadStopInfo
                        .getStopInfoByRouteId(routeId);
                if (sinfo == null || sinfo.isEmpty())
                    continue;

                StopInfo st = null;
                Iterator<?> ll = sinfo.iterator();
                while (ll.hasNext()) {
                    st = (StopInfo) ll.next();
                    // The set makes each stop:route pair yield one entry even if the stop list
                    // repeats it.
                    if (needPlatformHashString.contains(stopId + ":" + routeId))
                        continue;
                    if (st.stopId.equals(stopId) && st.routeId.equals(routeId)) {
                        routeIdList.add(st);
                        needPlatformHashString.add(stopId + ":" + routeId);
                        break;
                    }
                }
            }

            if (routeIdList.size() == 0) {
                ToastCompat.makeText(
                        getApplicationContext(),
                        Translation.translation(mLanguage, "尚未設定常用站牌",
                                "No favorite stop."), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ee) {
        }

        return routeIdList;
    }

    /**
     * Looks up stops near the entry's platform and plateNum, read as coordinates, and returns
     * those listed under its stopId key. It returns an empty list on any failure.
     */
    public ArrayList<StopInfo> findRouteIdByStopName(StopInfo sinfo) {
        ArrayList<StopInfo> stopList = new ArrayList<StopInfo>();
        try {
            String fstopName = sinfo.stopId;
            HashMap<String, ArrayList<StopInfo>> result = Util.getNearestStop(
                    Double.parseDouble(sinfo.platform),
                    Double.parseDouble(sinfo.plateNum), true);
            if (result != null) {
                ArrayList<StopInfo> stopInfo = result.get(fstopName);
                if (stopInfo != null) {
                    Iterator<?> i = stopInfo.iterator();
                    while (i.hasNext()) {
                        StopInfo sinfoz = (StopInfo) i.next();
                        stopList.add(sinfoz);
                    }
                }
            }
        } catch (Exception ee) {
        }
        return stopList;
    }

    /**
     * Rebuilds the filter from favorites. ROUTENAME entries supply the route id through stopId,
     * STOPNAME entries are skipped, and routes unknown to ReadBusInfoDB are dropped.
     */
    public void setFilteredRouteIdRouteNameForFavoriteStop(
            ArrayList<StopInfo> rlist) {
        try {
            filteredRouteId.clear();
            filteredRouteName.clear();
            Iterator<StopInfo> ig = rlist.iterator();
            while (ig.hasNext()) {
                StopInfo sinfo = ig.next();
                String routId = sinfo.routeId;
                if (sinfo.routeId.startsWith("ROUTENAME")) {
                    routId = sinfo.stopId;
                } else if (sinfo.routeId.startsWith("STOPNAME")) {
                    continue;
                }

                RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(routId);
                if (rinfo == null)
                    continue;
                filteredRouteName.add(rinfo.name);
                filteredRouteId.add(rinfo.routeId);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Favorite mode hides the text filter and filters by favorite routes. Leaving it shows the
     * text box and clears both filter sets.
     */
    public void setFavroiteStopParams() {
        try {
            if (bShowFavoriteStop) {
                ArrayList<StopInfo> rlist = readFavoriteStopRoutes();
                favoriteStops = rlist;
                setFilteredRouteIdRouteNameForFavoriteStop(rlist);
                edRouteFilter.setVisibility(View.GONE);
            } else {
                edRouteFilter.setVisibility(View.VISIBLE);
                filteredRouteName.clear();
                filteredRouteId.clear();
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Filled heart in favorite mode, empty heart otherwise.
     */
    public void setFavoriteStopIcon() {
        try {
            MenuItem mr = mMenu.findItem(R.id.mapsearchmenu_favoritestop);
            if (bShowFavoriteStop)
                mr.setIcon(R.drawable.favorite48);
            else
                mr.setIcon(R.drawable.favoriteempty48);
        } catch (Exception ee) {
        }
    }

    /**
     * Draws favorite stops once until removeFavoriteStopMarker runs, skipping route-only entries.
     * Stop-name favorites use icon style 7 at their stored coordinates. Other favorites are
     * labelled with route name and stop name.
     */
    public void showFavoriteStopMarker() {
        try {
            if (bFavoriteStopMarkerShowed)
                return;

            Iterator<StopInfo> ir = favoriteStops.iterator();
            while (ir.hasNext()) {
                StopInfo sinfo = ir.next();
                if (sinfo.routeId.startsWith("ROUTENAME"))
                    continue;

                IconGenerator mIconGenerator = new IconGenerator(mContext);
                mIconGenerator.setStyle(5);
                mIconGenerator.setContentPadding(2, 0, 2, 0);
                mIconGenerator
                        .setTextHeadBackground(getResources().getDrawable(
                                R.drawable.circlebackgroundplatformsmallblue));
                mIconGenerator.setTextSize(14);

                try {
                    MarkerOptions option = new MarkerOptions();
                    if (sinfo.routeId.startsWith("STOPNAME")) {
                        mIconGenerator.setStyle(7);
                        option.position(new LatLng(Double
                                .parseDouble(sinfo.platform), Double
                                .parseDouble(sinfo.plateNum)));
                        option.icon(BitmapDescriptorFactory
                                .fromBitmap(mIconGenerator
                                        .makeIcon(sinfo.stopId)));
                        option.title(sinfo.stopId);
                        // The snippet follows composeSnippet's layout with an empty photo, rating
                        // 5 and address "_". A click in BusPosition mode therefore reaches
                        // showRouteStopActivity with this placeId.
                        String localparts = "BusPosition" + sinfo.routeId + ":"
                                + sinfo.stopId + ":" + sinfo.stopLocationId;
                        option.snippet(sinfo.stopId + "@@" + sinfo.platform
                                + "@@" + sinfo.plateNum + "@@@@" + localparts
                                + "@@5@@_");
                    } else {
                        option.position(new LatLng(sinfo.lat(), sinfo.log()));
                        RouteInfo rinfox = ReadBusInfoDB
                                .getRouteInfo(sinfo.routeId);
                        String routeName = "";
                        if (rinfox != null)
                            routeName = rinfox.name + "\n";
                        option.icon(BitmapDescriptorFactory
                                .fromBitmap(mIconGenerator.makeIcon(routeName
                                        + sinfo.name())));
                        option.title(sinfo.name());
                        String localparts = "BusPosition" + sinfo.stopId + ":"
                                + sinfo.routeId + ":" + sinfo.goBack;
                        option.snippet(sinfo.name() + "@@" + sinfo.lat() + "@@"
                                + sinfo.log() + "@@@@" + localparts + "@@5@@_");
                    }
                    Marker marker = mMap.addMarker(option);
                    favoriteStopMarker.add(marker);
                } catch (Exception ee) {
                }
            }
            bFavoriteStopMarkerShowed = true;
        } catch (Exception ee) {
        }
    }

    /**
     * Removes every favorite stop marker and clears the flag so the next showFavoriteStopMarker
     * draws again.
     */
    public void removeFavoriteStopMarker() {
        try {
            if (!bFavoriteStopMarkerShowed)
                return;

            Iterator<Marker> ig = favoriteStopMarker.iterator();
            while (ig.hasNext()) {
                Marker sss = ig.next();
                sss.remove();
            }

            favoriteStopMarker.clear();
            bFavoriteStopMarkerShowed = false;
        } catch (Exception ee) {
        }
    }
    
    /**
     * Fetches attraction text behind a progress dialog, then opens BusScheduleActivity with route
     * id "nearby" and the text under "query". The text is null when the download failed.
     */
    public class DownloadNearbyAttractionInfo extends AsyncTask<Void, Void, String> {
        String name;
        String placeId;

        public DownloadNearbyAttractionInfo(String token, String name) {
        	// Keeps the id returned by NearbyActivity.getPureNearbyAttractionId for the token, not
        	// the raw token.
        	placeId = NearbyActivity.getPureNearbyAttractionId(token);
        	this.name = name;
        }

        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... params) {
        	String ret = null;
        	try{
        		ret = BusQueryApi.downloadHostMonsterInfo(BusQueryApi
                        .dec(BusQueryApi.getSvr()
                                        + ArrivalTimeDownloader.getServicePath("q")
                                        + "zz*getAttraction"
                                        + ArrivalTimeDownloader.getPathSuffix("a")
                                        + "?id=" + placeId));
           }catch(Exception ee){}
        	return ret;
        }

        @Override
        protected void onPostExecute(String ret) {
            try {
                if (barProgressDialog != null
                        && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }

                Intent i = new Intent(mContext, BusScheduleActivity.class);
                i.putExtra("ROUTEID", "nearby");
                i.putExtra("RouteName", name);
                i.putExtra("address", "");
                i.putExtra("query", ret);
                i.putExtra("Language", mLanguage);
                i.putExtra("querytype", "");
                startActivity(i);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Finds the stop a CTA vehicle is at, then opens that route's stop list. A non-CTA route or
     * failed download leaves sinfo null, the opening call throws inside the try, and no screen
     * opens.
     */
    public class DownloadVehicleStopInfo extends AsyncTask<Void, Void, StopInfo> {
        String mRouteId;
        String mPlateNum;

        public DownloadVehicleStopInfo(String routeId, String plateNum) {
            mRouteId = routeId;
            mPlateNum = plateNum;
        }

        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected StopInfo doInBackground(Void... params) {
            StopInfo sinfo = null;
            try {
                if (mRouteId.startsWith("cta"))
                    sinfo = ArrivalTimeDownloader.downloadCTAVehicleStopInfo(
                            mRouteId, mPlateNum);
            } catch (Exception ee) {
            }
            return sinfo;
        }

        @Override
        protected void onPostExecute(StopInfo sinfo) {
            try {
                if (barProgressDialog != null
                        && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }

                showRouteStopActivity(mContext, sinfo.routeId, sinfo.stopId,
                        sinfo.stopLocationId, sinfo.lat(),
                        sinfo.log(), Integer.parseInt(sinfo.goBack));

            } catch (Exception ee) {
            }
        }
    }
}
