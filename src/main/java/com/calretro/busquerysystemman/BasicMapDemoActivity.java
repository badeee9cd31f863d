/*
 * Shows a Google map of route stops, route shapes and live vehicle positions, configured by the
 * Intent extras read in onCreate. onCreate either starts the map at once or first runs
 * updateBusLocationThread, which fills the shared parallel arrays mStopName, lag, log, mStopIdList
 * and mStopNameExtraInfo before calling startGoogleMap. onMapReady then calls showMarkerInfo,
 * which removes the previous markers, rebuilds them from those arrays and may start a route-shape
 * download task. In live modes a repeating timer re-fetches data on a worker thread and posts to
 * refreshHandler, which redraws the markers, while a second timer counts the seconds since the
 * last update. Marker and map clicks decode the marker snippet to open a stop panel, a train
 * schedule or another activity, and some modes hand a chosen point or stop name back to the caller
 * through setResult.
 */
package com.calretro.busquerysystemman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryApi;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusDataGateway;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemman.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemman.adaptor.AdaptorPlateNumRouteList;
import com.calretro.busquerysystemman.gps.GPSTracker;
import com.calretro.busquerysystemman.image.IconGenerator;
import com.calretro.busquerysystemman.maputil.PolyUtil;
import com.calretro.busquerysystemman.nearby.NearbyActivity;
import com.calretro.busquerysystemman.nearby.NearbyTypes;
import com.calretro.busquerysystemman.recentinfo.FavoriteStop;
import com.calretro.busquerysystemman.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystemman.service.CarTrackingNotification;
import com.calretro.busquerysystemman.traininfo.TrainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicMapDemoActivity extends FragmentActivity implements OnMapReadyCallback {

     /**
      * Filled from ShowDetailInfo.checkNetworkStatus in onCreate; it is boxed, so callers check it
      * for null before reading it.
      */
     Boolean bNetworkStatus;
     /**
      * Set only in onMapReady; handlers that run before the map is ready see null, and
      * showMarkerInfo returns early on a null map.
      */
     private GoogleMap mMap;
     /**
      * Passed to GetTRAInfo.getStationCurrentTimeTable as the number of upcoming trains to fetch
      * for a station.
      */
     public static int nMaxNextTrain = 2;
     public String mLanguage;
     HashMap<String, String> favoriteStop;
     /**
      * Both zoom limits are replaced in onMapReady with the map's own limits; setProperZoomLevel
      * starts at MAP_ZOOM_MAX and steps down, stopping before it passes MAP_ZOOM_MIN.
      */
     static private float MAP_ZOOM_MAX = 3;
     static private float MAP_ZOOM_MIN = 21;
     ProgressDialog barProgressDialog;
     EditText edCustomDistance;
     // route line and stop locations
     double[] polyLine;
     /**
      * Parallel to mStopName: index i holds the latitude and longitude of stop marker i, and the
      * refresh methods replace all of these arrays together.
      */
     double[] lag, log;
     /**
      * One layout id per stop, read only when bShowLine is set, to pick the icon of each stop;
      * showDirectionMap builds it from the travel mode of each leg.
      */
     int[] polyLineTypes;
     /**
      * Labels may start with a "[n]" tag; showMarkerInfo splits that tag off into the circle text
      * and keeps the rest as the short name.
      */
     String[] mStopName;
     boolean bShowLine = false;
     /**
      * When set, each stop marker carries a snippet whose format depends on the mode, and the
      * marker click listener installed by showMarkerInfo parses that snippet.
      */
     boolean bKeepSnippet = false;
     ListView lvPlateNumRouteList;
     Button btnAddFavoriteStop;
     String mInstruction = "";
     TextView tvClickStopName, tvClickStopNameHead;
     /**
      * Every stop and vehicle marker added by showMarkerInfo; the list is emptied at the start of
      * each rebuild and is what zoomToAllMarkers and setProperZoomLevel measure.
      */
     private List<Marker> mListMarkers = new ArrayList<Marker>();
     // the location of the bus
     public ArrayList<BusLocationInfo> mBusLocationInfoList = null;
     public boolean bShowDetailMarkerInfo = false;
     public boolean bShowLocationIcon = false;  // show location icon on map
     public boolean bAutoZoom = false;   // resize zoom level to fit to all markers
     public boolean bRequestSelectedMarker = false;     // setup OnMapClickListener to return selected marker
     public boolean bSearchLocation = false;  // search location from map
     public boolean bSearchLocationOnly = false;  //从地图上搜索地点
     public boolean bReturnPosition = false;  //只返回地点
     /**
      * showMarkerInfo draws the marker at this index in the highlighted style; -1 highlights index
      * 0 and -2 matches no index, since the loop index is never negative.
      */
     public int highLightMarkIndex = -1;   // Mark a mark with un-regular shape,
     //-2: no mark
     //-1: 1st mark
     public String busTracking = "";  // contents to get on off stop time estimation and bus locations
     /**
      * Parallel to mStopName; mStopNameExtraInfo becomes the circle text (such as an arrival time)
      * on each marker, and a null entry leaves that marker's circle text unset.
      */
     public String[] mStopIdList = null, mStopNameExtraInfo = null, mStopLocationIdList = null;
     public String mRouteId = "";
     /**
      * Chosen from the route id in onCreate; MRT routes get the route colour and a wide plain line
      * instead of arrow segments, and their shape is fetched under the id returned by
      * MRTMapActivity.removeChinese.
      */
     public boolean bIsMRTRoute = false;
     String mClickedStopInfo = null;

     // Radio Button for direction select
     public RadioButton rdRoute, rdDirection;
     public RadioGroup rgGroup;

     /**
      * Chinese and English distance labels kept in matching order, ten entries each, so one index
      * selects the same distance in both languages.
      */
     public String[] arrivalNotificationDistance = {"500公尺", "1公里", "1.5公里", "2公里", "2.5公里", "3公里", "3.5公里", "4公里", "4.5公里", "5公里"};
     public String[] arrivalNotificationDistanceEn = {"500m", "1km", "1.5km", "2km", "2.5km", "3km", "3.5km", "4km", "4.5km", "5km"};

     Context mContext;
     Activity mActivity;

     /**
      * The value "1" selects the bus-location map style, smaller marker text and a route-shape
      * download in showMarkerInfo; any non-null value shows the driven-routes panel.
      */
     public String mShowRoutePath = "";
     /**
      * Created in downloadDrivedRouteId.onPostExecute; clickDrivedRouteId reads the chosen route
      * id from it by position.
      */
     AdaptorPlateNumRouteList adaptor;
     LinearLayout llPlateNumRouteList = null;
     /**
      * Polylines drawn by downloadRoutePath; clearPolyLines removes them before each redraw so
      * that shapes of two directions do not stack on the map.
      */
     ArrayList<Polyline> routeShapes = new ArrayList<>();
     /**
      * Direction (0 or 1) used when a route is picked from the driven-routes list or the go and
      * back buttons are pressed.
      */
     int mGoBack = 0;
     /**
      * Guards setupRefreshTimer so the two timers are created only once; onResume sets it back to
      * true before recreating timers that onPause cancelled.
      */
     boolean bFirstTime = true;
     Timer timer1 = null;
     /**
      * Stop id whose marker is highlighted while tracking a vehicle; if no entry in mStopIdList
      * matches, no marker is highlighted.
      */
     String getOnOffStopId = null;
     /**
      * Stops of the route in the current direction for arrival-time mode; clickChangeDirection
      * replaces it with the stops of the other direction.
      */
     ArrayList<StopInfo> mArrivalTimeStopInfo = null;
     int mDirection = 0;
     /**
      * Camera target for live modes; a latitude of zero counts as unset, so onMapReady then falls
      * back to the first stop.
      */
     double focusLag, focusLog;
     /**
      * Seconds since the last refresh; the counter timer increments it and refreshHandler resets
      * it, both under objTimer.
      */
     int refreshCount = 0;
     Object objTimer = new Object();
     TextView tvInstructionRight;
     Timer timer2 = null;
     /**
      * The first onResume follows onCreate, which already started the downloads, so onResume skips
      * its restart work once.
      */
     boolean bOnCreate = true;
     /**
      * Set by the data-refresh methods once live data is in use; onResume and onPause start and
      * cancel the refresh timers only when it is set.
      */
     boolean bNeedSetupTimer = false;
     /**
      * When true, the first stop entry is the user's position, so marker sequence numbers start at
      * 0 instead of 1; each rebuild of the stop arrays clears it.
      */
     boolean bStopNameContainMyLocation = false;
     /**
      * Stop last opened by clickStop; the panel buttons act on it, a map click clears it, and
      * while it is set vehicle info windows are not opened automatically.
      */
     private StopInfo mSelectedStopInfo = null;
     /**
      * Encoded route shapes reused by the shape download tasks so that repeated marker rebuilds do
      * not download again; onMapReady and clickChangeDirection clear it.
      */
     private String[] cachedPath = null;
     RelativeLayout mLayoutMap = null;
     LinearLayout llClickStopPanel = null;
     Dialog dialogHint;
     AlertDialog dialogArrivalTimeList;
     public Integer labelFontSize = null;
     /**
      * Page index passed to Config.isShowADS to decide whether this screen may show ads.
      */
     public final int IPAGE = 3;

     @Override
     protected void onCreate(Bundle savedInstanceState) {

          super.onCreate(savedInstanceState);

          setContentView(R.layout.basic_demo);

          // Standard for showing title bar
          getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
          getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
          getActionBar().setDisplayHomeAsUpEnabled(true);

          // mark as variable to be used.
          mContext = this;
          mActivity = this;
          // onMapReady moves the camera only while bMoveMap is true; clickChangeDirection clears
          // it so that one rebuild keeps the user's view.
          bMoveMap = true;

          // read parameters from Intent
          final Intent intent = getIntent();

          //Stop CarTrackingService music
          try {
               // A caller passes STOPMUSIC to silence the tracking alarm when this screen opens;
               // any failure is ignored so the map still opens.
               if (intent.getStringExtra("STOPMUSIC") != null) {
                    CarTrackingNotification.stopMusic();
               }
          } catch (Exception e) {
          }

          String title = intent.getStringExtra("Title");
          getActionBar().setTitle(title);

          final TextView view = (TextView) findViewById(R.id.tvMapInstruction);

          // These keys must match the ones the launching code writes; showDirectionMap, for
          // example, writes "Lagitude", "Logitude", "PolyLine" and "PolyLineTypes" with this exact
          // spelling.
          polyLineTypes = intent.getIntArrayExtra("PolyLineTypes");
          polyLine = intent.getDoubleArrayExtra("PolyLine");
          mStopName = intent.getStringArrayExtra("StopName");
          lag = intent.getDoubleArrayExtra("Lagitude");
          log = intent.getDoubleArrayExtra("Logitude");
          focusLag = intent.getDoubleExtra("FocusLagitude", 0);
          focusLog = intent.getDoubleExtra("FocusLogitude", 0);
          // Separate copy of the focus point used when FOCUSONSTOP names a stop, while focusLag
          // and focusLog may later be moved to a vehicle or the nearest stop.
          focusStopLat = focusLag;
          focusStopLog = focusLog;
          bNetworkStatus = ShowDetailInfo.checkNetworkStatus(this);
          bShowLine = intent.getBooleanExtra("ShowLine", false);
          mShowLineWidth = intent.getIntExtra("ShowLineWidth", 0);
          mShowLineColor = intent.getStringExtra("ShowLineColor");
          focusOnStopName = intent.getStringExtra("FOCUSONSTOP");
          bKeepSnippet = intent.getBooleanExtra("KeepSnippet", false);
          bStopNameContainMyLocation = intent.getBooleanExtra("mylocation", false);
          bAutoZoom = intent.getBooleanExtra("AutoZoom", false);
          bRequestSelectedMarker = intent.getBooleanExtra("RequestSelectedMarker", false);
          bShowDetailMarkerInfo = intent.getBooleanExtra("DetailMarker", false);
          bShowLocationIcon = intent.getBooleanExtra("LocationIcon", false);
          mInstruction = intent.getStringExtra("ShowInstruction");
          bSearchLocation = intent.getBooleanExtra("SearchLocation", false);
          bSearchLocationOnly = intent.getBooleanExtra("SearchLocationOnly", false);
          bReturnPosition = intent.getBooleanExtra("ReturnPosition", false);
          highLightMarkIndex = intent.getIntExtra("HighLightMark", -1);
          busTracking = intent.getStringExtra("BusTracking");
          getOnOffStopId = intent.getStringExtra("GetOnOffStopId");
          mRouteId = intent.getStringExtra("RouteID");
          mStopIdList = intent.getStringArrayExtra("StopID");
          mShowRoutePath = intent.getStringExtra("ShowRoutePath");
          mMarkerType = intent.getStringExtra("MARKERTYPE");
          mCountryCode = intent.getStringArrayExtra("COUNTRYCODE");

          // Only the presence of this extra matters: any value turns on bus-stop mode, which adds
          // the my-location button and the schedule menu.
          String xmlBusMap = intent.getStringExtra("isShowBusRoute");
          bShowBusStop = false;
          bIsMRTRoute = ShowDetailInfo.isMRTRoute(mRouteId);
          if (xmlBusMap != null) {
               bShowBusStop = true;
          }

          mTrailType = null;
          mNearestTrainStopIndex = -1;
          // A marker type of the form "TRAINSTOP:<type>" sets mTrailType to the part after the
          // colon, for example "TRAINSTOP:TRA" gives "TRA"; such maps also keep the screen on.
          if (mMarkerType != null && mMarkerType.startsWith("TRAINSTOP")) {
               mTrailType = mMarkerType.split(":")[1];
               try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               } catch (Exception e) {
               }
          }

          // optional label font size and extra message
          String fontsize = intent.getStringExtra("fontsize");
          // A font size that does not parse as an integer leaves labelFontSize null, and
          // showMarkerInfo then uses its own default text sizes.
          if (fontsize != null) {
               try {
                    labelFontSize = Integer.parseInt(fontsize);
               } catch (Exception e) {
               }
          }
          // An optional extra message is shown above the map in bold at the medium text size.
          String xmlExtraMsg = intent.getStringExtra("ExtraMsg");
          if (xmlExtraMsg != null) {
               TextView view1 = (TextView) findViewById(R.id.tvExtraMsg);
               view1.setVisibility(View.VISIBLE);
               view1.setText(xmlExtraMsg);
               view1.setTypeface(view1.getTypeface(), Typeface.BOLD);
               float fontSize = mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material);
               view1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
          }
          // The instruction bar is hidden when no instruction is passed; arrival-time mode below
          // makes it visible again with its own hint.
          if (mInstruction == null) {
               view.setVisibility(View.GONE);
          } else {
               view.setText(mInstruction);
          }

          // Defaults to traditional Chinese when the caller passes no language, which every
          // Translation.translation call then follows.
          mLanguage = intent.getStringExtra("Language");
          if (mLanguage == null) {
               mLanguage = "Zh_tw";
          }

          // list of routes this vehicle has driven
          llPlateNumRouteList = (LinearLayout) findViewById(R.id.llPlateNumRouteList);
          // The driven-routes panel is shown only when ShowRoutePath is passed; its list is filled
          // later by downloadDrivedRouteId, which hides the panel again if no routes come back.
          if (mShowRoutePath != null) {
               try {
                    llPlateNumRouteList.setVisibility(View.VISIBLE);
                    TextView view1 = (TextView) findViewById(R.id.tvPlateNumRouteList);
                    view1.setText(Translation.translation(mLanguage, "本車曾行駛路線", "Drived Routes"));
                    view1.setPaintFlags(view1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    lvPlateNumRouteList = (ListView) findViewById(R.id.lvPlateNumRouteList);
               } catch (Exception e) {
               }
          }
          // In search-location mode the radio group chooses between showing routes through the
          // tapped point and planning directions to it; otherwise it is hidden unless arrival-time
          // mode reuses it.
          rgGroup = (RadioGroup) findViewById(R.id.radioMapGroup);
          rgGroup.setOnCheckedChangeListener(clickRgGroup);
          rdRoute = (RadioButton) findViewById(R.id.radioMapRoute);
          rdDirection = (RadioButton) findViewById(R.id.radioMapDirection);
          if (bSearchLocation == false) {
               rgGroup.setVisibility(View.GONE);
          } else {
               rdRoute.setText(Translation.translation(mLanguage, "顯示經過目的地站牌的公車路線", "Show Bus Routes"));
               rdDirection.setText(Translation.translation(mLanguage, "顯示從目前位置出發到目的地的路線規劃", "Show Direction Planning"));
               showHint();
          }
          mArrivalTimeStopInfo = (ArrayList<StopInfo>) intent.getSerializableExtra("ShowArrivalTimeStopInfo");
          mDirection = intent.getIntExtra("GoBack", 0);
          mBusLocationInfoList = (ArrayList<BusLocationInfo>) intent.getSerializableExtra("BusLocation");
          // A blinking green circle signals that the map shows live data in tracking or
          // arrival-time mode.
          if (busTracking != null || mArrivalTimeStopInfo != null) {
               try {
                    TextView view1 = (TextView) findViewById(R.id.tvMapBlinkCircle);
                    view1.setVisibility(View.VISIBLE);
                    view1.setBackground(getResources().getDrawable(R.drawable.animationgreen));
                    AnimationDrawable background = (AnimationDrawable) view1.getBackground();
                    background.setEnterFadeDuration(10);
                    background.setExitFadeDuration(10);
                    background.start();
               } catch (Exception e) {
               }
          }

          try {
               mLayoutMap = (RelativeLayout) findViewById(R.id.llMainMap);
               llClickStopPanel = (LinearLayout) findViewById(R.id.llMainScreenNearStop);
               tvClickStopName = (TextView) findViewById(R.id.tvMainScreenNearStopStopName);
               tvClickStopNameHead = (TextView) findViewById(R.id.tvMainScreenNearStopStopNameHead);
          } catch (Exception e) {
          }

          String exampleStopName = "";
          // Arrival-time mode always shows stop names and keeps snippets, because the marker click
          // handlers need the route and stop ids stored in each snippet.
          if (mArrivalTimeStopInfo != null) {
               bShowDetailMarkerInfo = true;
               bKeepSnippet = true;
               // For these routes a stop click also fetches arrival time, so the hint says so;
               // other routes only offer nearby buses.
               if (mRouteId.startsWith("nyc")
                       || BusDataGateway.isHKRealtimeRoute(mRouteId) || (Config.bAllowSGShowAllRouteStops == false && mRouteId.startsWith("sin"))) {
                    exampleStopName = Translation.translation(mLanguage, "點站牌看到站時間及附近其它巴士", "Click Stop for arrival time and nearby buses");
               } else {
                    exampleStopName = Translation.translation(mLanguage, "點站牌看附近可轉乘的其它公車", "Click Stop for other nearby buses");
               }
               if (mRouteId != null && (RouteStopActivity.isTaiwanCity(mRouteId) || mRouteId.startsWith("cta"))) {
                    exampleStopName += "\n" + Translation.translation(mLanguage, "點車牌號碼看全程到站時間預測", "Click plate no. for full trip prediction");
               }
               // firstStopInfo feeds the schedule menu item; an empty stop list makes get(0)
               // throw, and the item then does nothing.
               try {
                    firstStopInfo = mArrivalTimeStopInfo.get(0);
               } catch (Exception e) {
                    firstStopInfo = null;
               }
               view.setText(exampleStopName);
               view.setVisibility(View.VISIBLE);
               try {
                    if (bNetworkStatus != null && !bNetworkStatus) {
                         ShowDetailInfo.showAnimateNoNetwork(mLanguage, view);
                    }
               } catch (Exception e1) {
               }
               try {
                    // For non-tracking routes whose id does not start with "sin", the radio group
                    // is reused as a direction switch labelled with each direction's destination.
                    if (busTracking == null && mRouteId.startsWith("sin") == false) {
                         RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                         if (routeInfo != null) {
                              rdRoute.setTextColor(Color.parseColor("#2874a6"));
                              rdDirection.setTextColor(Color.parseColor("#2874a6"));
                              // A direction with no stops hides its radio button, so a one-way
                              // route offers only one choice.
                              int goStops = ShowDetailInfo.getDirectionStops(mRouteId, "0");
                              if (goStops > 0) {
                                   rdRoute.setText(Translation.translation(mLanguage, "往", "To ") + routeInfo.destination);
                              } else {
                                   rdRoute.setVisibility(View.GONE);
                              }
                              goStops = ShowDetailInfo.getDirectionStops(mRouteId, "1");
                              if (goStops > 0) {
                                   rdDirection.setText(Translation.translation(mLanguage, "往", "To ") + routeInfo.departure);
                              } else {
                                   rdDirection.setVisibility(View.GONE);
                              }
                              // The initial check runs while clickRgGroup is still the listener,
                              // so it does not trigger clickChangeDirection and reload the data a
                              // second time.
                              if (mDirection == 0)
                                   rdRoute.setChecked(true);
                              else
                                   rdDirection.setChecked(true);
                              rgGroup.setVisibility(View.VISIBLE);
                              rgGroup.setOnCheckedChangeListener(clickChangeDirection);
                         }
                    }
               } catch (Exception e) {
               }
          } else if (bShowBusStop) {
               // In bus-stop mode the first stop whose goBack equals the GoBack string extra
               // becomes firstStopInfo for the schedule menu.
               try {
                    ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
                    String goBack = intent.getStringExtra("GoBack");
                    for (StopInfo si : stopInfoList) {
                         if (si.goBack.equals(goBack)) {
                              firstStopInfo = si;
                              break;
                         }
                    }
               } catch (Exception e) {
               }
          }
          // check update FOR BUS
          if (needUpdateBusLocation(mBusLocationInfoList) || mArrivalTimeStopInfo != null) {
               tvInstructionRight = (TextView) findViewById(R.id.tvMapInstructionRight);
               new updateBusLocationThread().execute();
          } else {
               startGoogleMap();
          }
          // Runs in every mode; it does nothing unless a vehicle list with a plate number is
          // present.
          new downloadDrivedRouteId().execute();
          // Ads are set up 50 ms later on the UI thread so that the layout exists before its
          // height is adjusted.
          setupTimerShowADS();

          // setup the change button
          Button btnShowStopName = (Button) findViewById(R.id.imgShowInfo);
          btnShowStopName.setOnClickListener(clickShowInfo);
          // The button label states the action a press would take, so it is the opposite of the
          // current setting.
          if (bShowDetailMarkerInfo == true) {
               btnShowStopName.setText(Translation.translation(mLanguage, "不顯示\n站牌名稱", "No Stop\nName"));
          } else {
               btnShowStopName.setText(Translation.translation(mLanguage, "顯示\n站牌名稱", "Stop\nName"));
          }
          // Train maps hide the stop-name toggle.
          if (mTrailType != null) {
               btnShowStopName.setVisibility(View.GONE);
          }

          // setup show my location from map
          TextView btnSetupMyLocation = (TextView) findViewById(R.id.imgShowMyLocation);
          // Only bus-stop mode offers the my-location button; the position is read once here so
          // the first marker rebuild can show it.
          if (bShowBusStop == true) {
               btnSetupMyLocation.setVisibility(View.VISIBLE);
               btnSetupMyLocation.setText(Translation.translation(mLanguage, "我的位置", "My Position"));
               btnSetupMyLocation.setOnClickListener(clickShowMyLocation);
               getMyLocation();
          } else {
               btnSetupMyLocation.setVisibility(View.GONE);
          }

          // The plate-number hint is limited to routes whose stop panels offer full-trip
          // predictions from a plate number.
          if (mRouteId != null && mArrivalTimeStopInfo != null && (RouteStopActivity.isTaiwanCity(mRouteId) || mRouteId.startsWith("cta"))) {
               showClickPlateNumTripHint();
          }

          readFavoriteStop();
     }

     // show a hint toast
     public void showHint() {
          // Shown when search mode starts and on each radio change, reminding the user to tap the
          // destination.
          String hintStr = Translation.translation(mLanguage, "移動地圖並在目的地位置上點一下", "Move map and click the destination location");
          ToastCompat.makeText(mContext, hintStr, Toast.LENGTH_SHORT).show();
     }

     @Override
     public void onResume() {
          super.onResume();
          // The first call comes right after onCreate, which already started everything, so
          // nothing is restarted here.
          if (bOnCreate) {
               bOnCreate = false;
               return;
          }
          // Timers cancelled in onPause are recreated; bFirstTime must be true or
          // setupRefreshTimer does nothing.
          if (bNeedSetupTimer) {
               bFirstTime = true;
               setupRefreshTimer();
          }
          //For stop arrival time
          try {
               // The two train-stop panels are cleared and restarted, and the shared estimate-time
               // downloader is resumed before them.
               if (mainNearStop != null) {
                    mainNearStop.resetNearStop(null);
                    Config.downloadEstimateTime.resumeDownload();
                    mainNearStop.startDownloadNearStop(0, 0, null);
                    mainNearStop1.resetNearStop(null);
                    mainNearStop1.startDownloadNearStop(0, 0, null);
               }
          } catch (Exception e) {
          }
     }

     @Override
     public void onPause() {
          super.onPause();
          // Timers stop in the background and are recreated in onResume; train panel downloads are
          // paused and their queue cleared.
          if (bNeedSetupTimer) {
               cancelTimer();
          }
          //Stop downloading train/subway information
          try {
               if (mainNearStop != null) {
                    mainNearStop.stopDownloadNearStop();
                    Config.downloadEstimateTime.pauseDownload();
                    Config.downloadEstimateTime.clearDownloadQueue();
                    mainNearStop1.stopDownloadNearStop();
               }
          } catch (Exception e) {
          }
     }

     @Override
     public void onDestroy() {
          super.onDestroy();
          // Called even when no timers exist; cancelTimer checks each timer for null and ignores
          // any exception.
          cancelTimer();
     }


     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          // Outside bus-stop mode no menu is inflated, but returning true still lets the empty
          // menu show.
          if (!bShowBusStop) {
               return true;
          }
          // Inflate the menu; this adds items to the action bar if it is present.
          getMenuInflater().inflate(R.menu.routemap, menu);
          MenuItem item = menu.findItem(R.id.routemap_schedule);
          // The schedule item is hidden when the current city does not support stop schedules on
          // the map.
          if (item != null && !isSupportedShowStopSchedule()) {
               item.setVisible(false);
          }
          return true;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          // Handle action bar item clicks here.
          int id = item.getItemId();
          switch (id) {
               case android.R.id.home:
                    finish();
                    return true;
               case R.id.routemap_schedule:
                    // The schedule needs a stop to query; firstStopInfo stays null when no stop of
                    // the requested direction was found.
                    if (firstStopInfo == null) {
                         return true;
                    }
                    OnStopSchedule stopSchedule = new OnStopSchedule(mActivity, mContext, mLanguage);
                    stopSchedule.bShowMapButton = false;
                    stopSchedule.bShowBusSchedule = true;
                    stopSchedule.viewStopSchedule(firstStopInfo);
                    return true;
          }
          return super.onOptionsItemSelected(item);
     }

     /**
      * Every marker gets the same fixed window layout, whatever its title or snippet.
      */
     GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
          @Override
          public View getInfoWindow(Marker marker) {
               return mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
          }

          @Override
          public View getInfoContents(Marker marker) {
               // Returning null here is not used while getInfoWindow returns a view, since Maps
               // asks for contents only when the window itself is null.
               return null;
          }
     };


     StopInfo firstStopInfo = null;
     public String mMarkerType = null;
     /**
      * Per-stop codes; showMarkerInfo loads the asset "flags/<code>.png" for every stop after the
      * first, using "cn" for "hk".
      */
     public String[] mCountryCode = null;  // for flag functions
     String focusOnStopName = null;
     boolean bShowBusStop = false;
     /**
      * Set by getMyLocation; showMarkerInfo draws it as its own marker kept in mMyLocationMarker
      * rather than in mListMarkers.
      */
     LatLng myLocationInBusRoute = null;
     Marker mMyLocationMarker = null;
     boolean bMoveMap = true;
     int mShowLineWidth = 0;
     String mShowLineColor = null;
     /**
      * Centre used by setProperZoomLevel; for train maps it is the stop nearest to stop 0,
      * otherwise the chosen camera target.
      */
     public LatLng mLoc;
     double focusStopLat, focusStopLog;
     /**
      * The part of a "TRAINSTOP:<type>" marker type after the colon; "TRA" and "THSR" open station
      * schedules, while other types return the clicked stop name.
      */
     String mTrailType = null;

     @Override
     public void onMapReady(GoogleMap map) {
          mMap = map;
          // The map's own zoom limits replace the defaults before setProperZoomLevel uses them.
          MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
          MAP_ZOOM_MIN = mMap.getMinZoomLevel();
          try {
               // Vehicle-location maps get their own raw style; any other map takes the shared
               // bus-map style from Config, and style failures are ignored.
               if (mShowRoutePath != null && mShowRoutePath.equals("1")) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstylebuslocation));
               } else {
                    Config.setGMapStyleTry(mMap, "BUSMAP");
               }
          } catch (Exception e) {
          }
          // onMapReady runs again after every background update, so the cached shape and zoom
          // centre are cleared and the shape is downloaded again for the current direction.
          cachedPath = null;
          mLoc = null;
          // for train map
          if (mTrailType != null) {
               try {
                    mLoc = getNearestStopLocation();
                    mMap.setOnMapClickListener(clickOnMap);
                    mMap.setInfoWindowAdapter(adapterInfoWindow);
               } catch (Exception e) {
               }
          }

          // show currrent markers
          showMarkerInfo(map);
          // Search mode turns a map tap into either a result for the caller or a new screen,
          // depending on bReturnPosition and the radio choice.
          if (bSearchLocation || bSearchLocationOnly) {
               map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                         // The caller receives the tapped point plus "1" in ShowLine when
                         // direction planning was selected, "0" otherwise, and this screen closes.
                         if (bReturnPosition) {
                              Intent intent = new Intent();
                              if (rdDirection.isChecked()) {
                                   intent.putExtra("ShowLine", "1");
                              } else {
                                   intent.putExtra("ShowLine", "0");
                              }
                              intent.putExtra("Lagitude", point.latitude);
                              intent.putExtra("Logitude", point.longitude);
                              setResult(RESULT_OK, intent);
                              finish();
                         } else {
                              if (rdDirection.isChecked()) {
                                   showDirectionOnMap(point);
                              } else {
                                   showNearbyStopOnMap(point);
                              }
                         }
                    }
               });
          }

          // Camera target: a named focus stop wins, then a non-zero focus point, then the first
          // stop; for example focusLag 0 and no focus name use lag[0] and log[0].
          LatLng loc;
          if (focusOnStopName != null) {
               loc = new LatLng(focusStopLat, focusStopLog);
          } else if (focusLag != 0) {
               loc = new LatLng(focusLag, focusLog);
          } else {
               loc = new LatLng(lag[0], log[0]);
          }
          // Route lines and auto-zoom pick a zoom level that fits the markers; the fitting runs 50
          // ms later on the UI thread because it needs the projection of a laid-out map.
          if (bShowLine || bAutoZoom) {
               if (mLoc == null) {
                    mLoc = loc;
               }
               try {
                    if (mTrailType == null) {
                         // The blue location dot is enabled only with fine-location permission and
                         // never on train maps.
                         if (ContextCompat.checkSelfPermission(this,
                                 android.Manifest.permission.ACCESS_FINE_LOCATION)
                                 == PackageManager.PERMISSION_GRANTED) {
                              mMap.setMyLocationEnabled(true);
                         }
                    }
               } catch (Exception e) {
               }
               // zooming should be applied after completion of the create of the
               // map
               TimerTask task = new TimerTask() {
                    public void run() {
                         runOnUiThread(new Runnable() {
                              public void run() {
                                   // maxMark is one less than the marker count, so zooming stops
                                   // once every marker is visible, for example after 5 of 5
                                   // markers, while the view stays within 50 km.
                                   setProperZoomLevel(mLoc, 50, mListMarkers.size() - 1);
                              }
                         });
                    }
               };

               Timer timer = new Timer();
               timer.schedule(task, 50);
          } else if (mArrivalTimeStopInfo != null || (mRouteId != null && busTracking != null && TrainActivity.getTrainType(mRouteId) >= 0)) {
               if (bMoveMap) {
                    if (focusOnStopName != null) {
                         map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
                    } else {
                         zoomToAllMarkers();
                    }
               }
               bMoveMap = true;
               try {
                    mMap.setOnMapClickListener(clickOnMap);
                    mMap.setInfoWindowAdapter(adapterInfoWindow);
               } catch (Exception e) {
               }
          } else if (mRouteId != null && busTracking != null) {
               try {
                    mMap.setOnMapClickListener(clickOnMap);
                    mMap.setInfoWindowAdapter(adapterInfoWindow);
                    if (bMoveMap) {
                         map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
                    }
               } catch (Exception e) {
               }
               bMoveMap = true;
          } else {
               if (bMoveMap) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
               }
          }
          // bMoveMap is reset on every path so that only the single rebuild following a direction
          // change keeps the current camera.
          bMoveMap = true;
     }

     public void showMarkerInfo(GoogleMap map) {
          // Captures the digits of a "[n]" tag, so "[12] Main St" yields ext "12" and shortName
          // "Main St".
          String regex = "\\[(\\d+)\\]";
          Pattern pattern = null;
          try {
               pattern = Pattern.compile(regex);
          } catch (Exception e1) {
          }
          Marker markerFirstStop = null;
          Marker markerMatchStopName = null;
          try {
               // Handlers may call this before onMapReady has stored the map; nothing is drawn
               // then.
               if (map == null) {
                    return;
               }
               // Old markers are removed one by one; the my-location marker is not in
               // mListMarkers, so it is removed on its own.
               for (Marker marker : mListMarkers) {
                    marker.remove();
               }
               try {
                    if (mMyLocationMarker != null) {
                         mMyLocationMarker.remove();
                    }
               } catch (Exception e) {
               }
               mListMarkers.clear();
               // clear the whole map unless tracking a bus
               if (busTracking == null && mArrivalTimeStopInfo == null) {
                    map.clear();
               }
               // Train maps draw a textured rail shape, while MRT routes, route-path maps and live
               // routes without a cached shape download the route line for the current route.
               if (mMarkerType != null && mMarkerType.startsWith("TRAINSTOP")) {
                    String[] ms = mMarkerType.split(":");
                    new downloadTrainRoutePath(ms[1].toLowerCase()).execute();
               } else if (bIsMRTRoute || (mShowRoutePath != null && mShowRoutePath.equals("1")) || (cachedPath == null && (busTracking != null || mArrivalTimeStopInfo != null))) {
                    HashSet<String> routeIds = new HashSet<String>();
                    routeIds.add(mRouteId);
                    new downloadRoutePath(routeIds).execute();
               }

               // While tracking, only the get-on or get-off stop is highlighted; -2 means no
               // highlight when that stop id is absent.
               if (busTracking != null) {
                    highLightMarkIndex = -2;
                    for (int i = 0; i < mStopName.length; i++) {
                         if (getOnOffStopId != null && mStopIdList[i].equals(getOnOffStopId)) {
                              highLightMarkIndex = i;
                              break;
                         }
                    }
               }
               if (mArrivalTimeStopInfo != null) {
                    highLightMarkIndex = -2;
               }
               try {
                    // A named focus stop overrides the highlight; the comparison ignores the "[n]"
                    // tag, so "[3] Main St" matches "Main St".
                    if (focusOnStopName != null) {
                         for (int i = 0; i < mStopName.length; i++) {
                              if (mStopName[i].replaceAll("\\[\\d+\\]", "").trim().equals(focusOnStopName)) {
                                   highLightMarkIndex = i;
                                   break;
                              }
                         }
                    }
               } catch (Exception e1) {
               }
               for (int i = 0; i < mStopName.length; i++) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(lag[i], log[i]));
                    try {
                         // Arrival-time snippets read
                         // "route:RouteStop:name:lat:lng[:stopId:locationId]"; colons in the route
                         // id become "~~" so that splitting on ":" keeps stop id at field 5, for
                         // example "a~~b:RouteStop:Main St:25.0:121.5:S1:L1".
                         if (bKeepSnippet) {
                              if (mArrivalTimeStopInfo != null) {
                                   String stopName = mStopName[i].replaceAll("(\\[.*?\\])", "").trim();

                                   String snippet = "" + mRouteId.replace(":", "~~") + ":RouteStop:" + stopName + ":" + lag[i] + ":" + log[i];
                                   if (mStopIdList != null && mStopLocationIdList != null && mStopIdList[i] != null && mStopLocationIdList[i] != null) {
                                        snippet += ":" + mStopIdList[i] + ":" + mStopLocationIdList[i];
                                   }
                                   options.snippet(snippet);
                              } else if (busTracking != null) {
                                   String stopName = mStopName[i].replaceAll("(\\[.*?\\])", "").trim();
                                   String snippet = "" + mRouteId.replace(":", "~~") + ":" + busTracking + ":" + stopName + ":" + lag[i] + ":" + log[i];
                                   // Train routes omit the stop ids, so their snippets end at the
                                   // longitude, which clickStop reads as fields 3 and 4.
                                   if (TrainActivity.getTrainType(mRouteId) < 0 && mStopIdList != null && mStopLocationIdList != null && mStopIdList[i] != null && mStopLocationIdList[i] != null) {
                                        snippet += ":" + mStopIdList[i] + ":" + mStopLocationIdList[i];
                                   }
                                   options.snippet(snippet);
                              } else {
                                   // Plain route maps use "name@lat@lng", which the marker click
                                   // listener splits on "@" to open a stop, and
                                   // showTrainStopSchedule uses to find the stop id by name.
                                   options.snippet(mStopName[i] + "@" + lag[i] + "@" + log[i]);
                              }
                         }
                    } catch (Exception e) {
                    }
                    String mTrainType = "";
                    // train type from the marker type
                    if (mMarkerType != null && mMarkerType.startsWith("TRAINSTOP")) {
                         String[] ms = mMarkerType.split(":");
                         if (ms.length > 1) {
                              mTrainType = ms[1].toLowerCase();
                         }
                    }
                    String shortName = "";
                    String ext = "";
                    try {
                         if (pattern != null) {
                              Matcher matcher = pattern.matcher(mStopName[i]);
                              if (matcher.find()) {
                                   ext = matcher.group(1);
                                   shortName = mStopName[i].replaceAll("\\[.*?\\]", "").trim();
                              }
                         }
                    } catch (Exception e1) {
                    }
                    // Decide the icons.
                    if (bShowLine == true) {
                         IconGenerator iconGen = new IconGenerator(mContext);
                         int markIconId = R.drawable.marker48;
                         if (polyLineTypes[i] == R.layout.map_icon_walk)
                              markIconId = R.drawable.walk32;
                         else if (polyLineTypes[i] == R.layout.map_icon_metro)
                              markIconId = R.drawable.metro32;
                         else if (polyLineTypes[i] == R.layout.map_icon_train)
                              markIconId = R.drawable.train32;
                         else if (polyLineTypes[i] == R.layout.map_icon_ferry)
                              markIconId = R.drawable.ferry32;
                         else if (polyLineTypes[i] == R.layout.map_icon_bus)
                              markIconId = R.drawable.bus32;
                         else if (polyLineTypes[i] == R.layout.map_icon_final)
                              markIconId = R.drawable.markerhere48;
                         else if (polyLineTypes[i] == R.layout.map_icon_driving)
                              markIconId = R.drawable.car32;
                         iconGen.setImageType(markIconId);
                         iconGen.setBackground(null);
                         iconGen.setTextColor(Color.parseColor("#008800"));
                         iconGen.setTextSize(10);
                         if (labelFontSize != null) {
                              iconGen.setTextSize((int) labelFontSize);
                         }
                         iconGen.setTextHeadBackground(getResources().getDrawable(
                                 R.drawable.circlebackgroundplatformsmallblue));
                         // Sequence numbers start at 1, or at 0 when the first entry is the user's
                         // own position.
                         int seq = i + 1;
                         if (bStopNameContainMyLocation) {
                              seq = i;
                         }
                         if (bShowDetailMarkerInfo) {
                              if (ext.isEmpty() == false) {
                                   options.icon(BitmapDescriptorFactory
                                           .fromBitmap(iconGen.makeIcon("" + ext, shortName)));
                              } else {
                                   options.icon(BitmapDescriptorFactory.fromBitmap(iconGen
                                           .makeIcon(mStopName[i])));
                              }
                         } else {
                              // Without detail info only the "[seq]" number is drawn, keeping the
                              // markers small.
                              options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon("" + "[" + seq + "]")));
                         }
                         options.title(mStopName[i]);
                    } else if ((i == 0 && highLightMarkIndex == -1) || (i == highLightMarkIndex)) {
                         IconGenerator iconGen = new IconGenerator(mContext);
                         iconGen.setStyle(3);
                         iconGen.setContentPadding(2, 0, 2, 0);
                         iconGen.setTextHeadBackground(getResources().getDrawable(
                                 R.drawable.circlebackgroundplatformsmallblue));
                         if (bShowLocationIcon) {
                              iconGen.setTextColor(Color.parseColor("#ffffff"));
                         }
                         if (mStopNameExtraInfo != null && mStopNameExtraInfo[i] != null) {
                              iconGen.setCircleTextSize(12);
                              // Train routes get slightly larger circle and label text than bus
                              // routes.
                              if (TrainActivity.getTrainType(mRouteId) >= 0) {
                                   iconGen.setCircleTextSize(13);
                              }
                              iconGen.setCircleText(mStopNameExtraInfo[i]);
                         }
                         if (mShowRoutePath != null && mShowRoutePath.equals("1")) {
                              iconGen.setTextSize(8);
                         } else {
                              iconGen.setTextSize(10);
                         }
                         if (TrainActivity.getTrainType(mRouteId) >= 0) {
                              iconGen.setTextSize(14);
                         }
                         if (labelFontSize != null) {
                              iconGen.setTextSize((int) labelFontSize);
                         }
                         if (ext.isEmpty() == false) {
                              options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon("" + ext, shortName)));
                         } else {
                              options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(mStopName[i])));
                         }
                         options.title(mStopName[i]);
                    } else if (mTrainType.equals("tra") || mTrainType.equals("thsr")) {
                         IconGenerator iconGen = new IconGenerator(mContext);
                         iconGen.setContentPadding(2, 0, 2, 0);
                         iconGen.setTextSize(16);
                         Drawable d = getResources().getDrawable(
                                 R.drawable.circlebackgroundtrainstation);
                         if (mTrainType.equals("tra")) {
                              d = getResources().getDrawable(
                                      R.drawable.circlebackgroundtrainstation);
                         }
                         iconGen.setCircleTextBackground(d);
                         iconGen.setCircleTextSize(20);
                         iconGen.setTextColor(Color.parseColor("#32001f"));
                         iconGen.setTextBackgroundColor(Color.parseColor("#FFCA33"));
                         iconGen.setCircleText("");
                         iconGen.setBackground(null);
                         options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon("" + mStopName[i])));
                         options.title(mStopName[i]);
                    } else {
                         // Ordinary stops: style 2 with black text for train stop types, style 4
                         // otherwise.
                         int seq = i + 1;
                         if (bStopNameContainMyLocation) {
                              seq = i;
                         }
                         IconGenerator iconGen = new IconGenerator(mContext);
                         if (mTrainType.isEmpty() == false) {
                              iconGen.setStyle(2);
                              iconGen.setTextColor(Color.parseColor("#000000"));
                         } else {
                              iconGen.setStyle(4);
                         }
                         iconGen.setContentPadding(2, 0, 2, 0);
                         iconGen.setTextHeadBackground(getResources().getDrawable(
                                 R.drawable.circlebackgroundplatformsmallblue));
                         if (bShowLocationIcon) {
                              iconGen.setTextColor(Color.parseColor("#ffffff"));
                         }
                         if (mShowRoutePath != null && mShowRoutePath.equals("1")) {
                              iconGen.setTextSize(8);
                         } else {
                              iconGen.setTextSize(10);
                         }
                         if (TrainActivity.getTrainType(mRouteId) >= 0) {
                              iconGen.setTextSize(14);
                         }
                         if (mTrainType.isEmpty() == false) {
                              // Stop types containing "air" keep the plain style at size 15; types
                              // containing "tra" get the train image, and others the high-speed
                              // image.
                              if (mTrainType.contains("air")) {
                                   iconGen.setTextSize(15);
                              } else if (mTrainType.contains("tra")) {
                                   iconGen.setTextSize(16);
                                   iconGen.setImageType(R.drawable.train48);
                              } else {
                                   iconGen.setTextSize(16);
                                   iconGen.setImageType(R.drawable.hsr48);
                              }
                         }
                         // The first stop never gets a flag; a missing asset makes
                         // getBitmapFromAsset return null, and the scaling that follows throws and
                         // is skipped.
                         if (i > 0 && mCountryCode != null) {
                              try {
                                   String country = mCountryCode[i].toLowerCase();
                                   if (country.equals("hk")) {
                                        country = "cn";
                                   }
                                   String path = "flags/" + country + ".png";
                                   Bitmap bmp = getBitmapFromAsset(mContext, path);
                                   Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, 72, 48, false);
                                   iconGen.setImageBitmap(scaledBmp);
                              } catch (Exception e1) {
                              }
                         }
                         if (mStopNameExtraInfo != null && mStopNameExtraInfo[i] != null) {
                              iconGen.setCircleTextSize(12);
                              if (TrainActivity.getTrainType(mRouteId) >= 0) {
                                   iconGen.setCircleTextSize(13);
                              }
                              iconGen.setCircleText(mStopNameExtraInfo[i]);
                         }
                         if (labelFontSize != null) {
                              iconGen.setTextSize((int) labelFontSize);
                         }
                         // A favourite is stored under "stopId:routeId"; such stops get a symbol
                         // prefix before their number or name.
                         String strFavorite = "";
                         try {
                              if (mStopIdList[i] != null
                                      && favoriteStop != null
                                      && favoriteStop.containsKey(mStopIdList[i] + ":" + mRouteId)) {
                                   strFavorite = ArrivalTimeActivity.menuUnicodeString[10];
                              }
                         } catch (Exception e1) {
                         }
                         if (bShowDetailMarkerInfo) {
                              if (ext.isEmpty() == false) {
                                   if (strFavorite.isEmpty() == false) {
                                        options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(strFavorite, shortName)));
                                   } else {
                                        options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon("" + ext, shortName)));
                                   }
                              } else {
                                   options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(strFavorite + mStopName[i])));
                              }
                         } else {
                              // An empty second string keeps the head circle empty, so only the
                              // favourite symbol and number appear.
                              options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon("" + strFavorite + seq, "")));
                         }
                         options.title(mStopName[i]);
                    }
                    Marker marker = map.addMarker(options);
                    try {
                         // The stop chosen before a refresh is found again by stop id so that its
                         // info window reopens on the rebuilt marker.
                         if (mStopIdList[i] != null && mSelectedStopInfo != null && mStopIdList[i].equals(mSelectedStopInfo.stopId)) {
                              markerMatchStopName = marker;
                         }
                         // The TRA or THSR stop nearest to stop 0 opens its schedule on the first
                         // rebuild only, because the index is reset to -1 here.
                         if (mTrailType != null && (mTrailType.equals("TRA") || mTrailType.equals("THSR")) && i == mNearestTrainStopIndex) {
                              markerFirstStop = marker;
                              mNearestTrainStopIndex = -1;
                         }
                    } catch (Exception e) {
                    }
                    mListMarkers.add(marker);
               }

               // add bus location into the map
               if (mBusLocationInfoList != null) {
                    for (BusLocationInfo bli : mBusLocationInfoList) {
                         MarkerOptions options = new MarkerOptions();
                         options.position(new LatLng(bli.lat, bli.log));
                         options.snippet(bli.plateNum);
                         LayoutInflater inflater = (LayoutInflater) mContext
                                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                         View markerView;
                         if (TrainActivity.getTrainType(mRouteId) >= 0) {
                              markerView = inflater.inflate(R.layout.map_icon_trainlocation, null);
                         } else {
                              markerView = inflater.inflate(R.layout.map_icon_buslocation, null);
                         }
                         TextView platenum = (TextView) markerView
                                 .findViewById(R.id.tvBusLocationPlatenum);
                         platenum.setText(bli.plateNum);
                         ImageView busicon = (ImageView) markerView
                                 .findViewById(R.id.ivBusLocationIcon);
                         // Azimuth text is parsed as degrees for the marker rotation; text that
                         // does not parse, such as "REALTIME", leaves the rotation at 0.
                         int direction = 0;
                         try {
                              if (bli.azimuth.isEmpty() == false) {
                                   direction = (int) Double.parseDouble(bli.azimuth);
                              }
                         } catch (Exception e) {
                         }
                         // Trains get a train icon with blue text; buses get one of two car images
                         // chosen by NearbyAPI.getDrawable from the azimuth.
                         if (TrainActivity.getTrainType(mRouteId) >= 0) {
                              busicon.setImageDrawable(getResources().getDrawable(R.drawable.train64));
                              platenum.setTextColor(Color.parseColor("#0000ff"));
                         } else {
                              // the bus location only have 2 icons to select from
                              busicon.setImageDrawable(getResources().getDrawable(
                                      NearbyAPI.getDrawable(bli.azimuth, new int[]{R.drawable.car4218090, R.drawable.car4290})));
                         }
                         options.icon(
                                 BitmapDescriptorFactory.fromBitmap((createDrawableFromView(this,
                                         markerView)))).rotation(direction);
                         Marker mo = map.addMarker(options);
                         // Vehicle windows open only when no stop is selected; Maps shows one info
                         // window at a time, so the last vehicle drawn keeps its window.
                         if (mSelectedStopInfo == null) {
                              mo.showInfoWindow();
                         }
                         // The largest z-index keeps vehicles above stop markers.
                         mo.setZIndex(Float.MAX_VALUE);
                         mListMarkers.add(mo);
                    }
               }
               // Add my location as a marker
               if (myLocationInBusRoute != null) {
                    IconGenerator iconGen = new IconGenerator(mContext);
                    iconGen.setStyle(3);
                    iconGen.setContentPadding(2, 0, 2, 0);
                    iconGen.setTextHeadBackground(getResources().getDrawable(
                            R.drawable.circlebackgroundplatformsmallblue));
                    iconGen.setImageType(R.drawable.markerhere48);
                    iconGen.setBackground(null);
                    iconGen.setTextColor(Color.parseColor("#008800"));
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(myLocationInBusRoute.latitude,
                            myLocationInBusRoute.longitude));
                    options.title(Translation.translation(mLanguage, "?  ?位置", "MyLocation"));
                    Marker marker = map.addMarker(options);
                    marker.setZIndex(Float.MAX_VALUE);
                    mMyLocationMarker = marker;
               }

               //add polyLine to the map
               if (bShowLine == true) {
                    ArrayList<LatLng> line = new ArrayList<LatLng>();
                    for (int i = 0; i < polyLine.length / 2; i++)
                         line.add(new LatLng(polyLine[i * 2], polyLine[i * 2 + 1]));

                    PolylineOptions pOptions = new PolylineOptions();
                    pOptions.addAll(line);
                    if (mShowLineWidth != 0) {
                         pOptions.width(mShowLineWidth);
                    } else {
                         pOptions.width(5);
                    }
                    if (mShowLineColor != null) {
                         pOptions.color(Color.parseColor(mShowLineColor));
                    } else {
                         pOptions.color(Color.BLUE);
                    }
                    map.addPolyline(pOptions);
               }

               //If the snippet needs to be kept, show it with the marker
               if (bKeepSnippet == true) {
                    // Returning true from this listener consumes the click, so Maps neither
                    // centres the camera nor opens a window unless the code does so itself.
                    map.setOnMarkerClickListener(new OnMarkerClickListener() {
                         @Override
                         public boolean onMarkerClick(Marker marker) {
                              if (marker == null) {
                                   return true;
                              }
                              String snippet = marker.getSnippet();
                              // For train, show schedule on click marker
                              if (mTrailType != null) {
                                   // TRA and THSR stops show their window and load the station
                                   // schedule; other train types return the stop title to the
                                   // caller and close.
                                   if (mTrailType.equals("TRA") || mTrailType.equals("THSR")) {
                                        marker.showInfoWindow();
                                        try {
                                             LatLng latlng = mMap.getCameraPosition().target;
                                             mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                                        } catch (Exception e) {
                                        }
                                        showTrainStopSchedule(snippet);
                                   } else {
                                        String stopName = marker.getTitle();
                                        Intent intent = new Intent();
                                        intent.putExtra("StopName", stopName);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                   }
                              } else if (busTracking == null && mArrivalTimeStopInfo == null) {  //For routestop
                                   // Plain route maps open the single-stop screen from the
                                   // "name@lat@lng" snippet.
                                   String[] split = snippet.split("@");
                                   showOneStopActivity(mActivity, split[0], Double.parseDouble(split[1]),
                                           Double.parseDouble(split[2]));
                              } else {  //For busTracking
                                   marker.showInfoWindow();
                                   // Routes that show an estimate on click fetch it first in
                                   // DownloadHKRealtimeTask, which then calls clickStop with the
                                   // text; others open the panel without it.
                                   if (AdaptorBusStop.showEstimateTimeOnClickStop(mRouteId)) {
                                        new DownloadHKRealtimeTask(snippet).execute();
                                   } else {
                                        clickStop(snippet, null);
                                   }
                                   try {
                                        LatLng latlng = mMap.getCameraPosition().target;
                                        mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                                   } catch (Exception e) {
                                   }
                              }
                              return true;
                         }
                    });
               }
               // In request mode, clicking a marker returns its title to the caller
               if (bRequestSelectedMarker == true) {
                    // Maps keeps one marker click listener, so in request mode this replaces the
                    // snippet listener and every click returns the marker title.
                    map.setOnMarkerClickListener(new OnMarkerClickListener() {
                         @Override
                         public boolean onMarkerClick(Marker marker) {
                              if (marker != null) {
                                   try {
                                        String stopName = marker.getTitle();
                                        Intent intent = new Intent();
                                        intent.putExtra("StopName", stopName);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                   } catch (Exception e) {
                                   }
                              }
                              return true;
                         }
                    });
               }
               // for markerFirstStop
               if (markerFirstStop != null) {
                    // for train only
                    if (mTrailType != null && (mTrailType.equals("TRA") || mTrailType.equals("THSR"))) {
                         markerFirstStop.showInfoWindow();
                         showTrainStopSchedule(markerFirstStop.getSnippet());
                    }
               }
               // for markerMatchStopName
               if (markerMatchStopName != null) {
                    // for BUS
                    markerMatchStopName.showInfoWindow();
                    LatLng latlng = mMap.getCameraPosition().target;
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
               }
          } catch (Exception e) {
          }
     }

     public void startGoogleMap() {
          SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                  .findFragmentById(R.id.map);
          // Each call makes Maps call onMapReady again, which restyles the map and rebuilds all
          // markers; updateBusLocationThread relies on this after each update.
          mapFragment.getMapAsync(this);
     }

     /**
      * Steps the zoom down one level at a time from the maximum, centred on loc, until enough
      * markers are visible; distance is in kilometres and maxMark is the count that must be
      * exceeded.
      */
     void setProperZoomLevel(LatLng loc, int distance, int maxMark) {
          // from the area of map distance

          float topVal = MAP_ZOOM_MAX;
          int fetchMarkerCount = 0;
          List<Marker> listFoundMarkers = new ArrayList<Marker>();
          Location trainLoc = latlngToLocation(loc);
          boolean bContinue = true;
          while (bContinue) {
               float nextVal = topVal - 1;
               mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, topVal));

               // check if the visible area is within the distance
               LatLngBounds bounds = mMap.getProjection()
                       .getVisibleRegion().latLngBounds;
               Location northeast = latlngToLocation(bounds.northeast);
               // The rounded distance from the centre to the north-east corner, in km, tells
               // whether the view is still within the limit; 49.6 km rounds to 50 and still passes
               // a limit of 50.
               boolean bCompearDist = (Math.round(trainLoc.distanceTo(northeast) / 1000) <= distance);

               // check #marker for zoom level selection
               for (Marker marker : mListMarkers) {
                    if (bounds.contains(marker.getPosition())) {
                         // A marker is counted once, however many zoom levels it stays visible at.
                         if (listFoundMarkers.contains(marker) == false) {
                              fetchMarkerCount++;
                              listFoundMarkers.add(marker);
                         }
                    }
                    // Within the limit, stop once more than maxMark markers are visible; beyond
                    // it, stop at the first level showing any marker or before going below the
                    // minimum zoom.
                    if (bCompearDist ? fetchMarkerCount > maxMark : (fetchMarkerCount > 0 || nextVal < MAP_ZOOM_MIN)) {
                         bContinue = false;
                         break;
                    }
               }
               // Without markers the inner loop never runs, so the loop goes on until the next
               // level would be 0, leaving the camera at zoom 1.
               bContinue = nextVal > 0 && bContinue;
               topVal = nextVal;
          }
     }

     private Location latlngToLocation(LatLng latlng) {
          // The provider name is irrelevant; the Location is used only for distanceTo.
          Location location = new Location("");
          location.setLatitude(latlng.latitude);
          location.setLongitude(latlng.longitude);
          return location;
     }

     private void zoomToAllMarkers() {
          try {
               LatLngBounds.Builder builder = new LatLngBounds.Builder();
               for (Marker marker : mListMarkers) {
                    LatLng pos = marker.getPosition();
                    // Markers with a latitude or longitude of exactly zero are left out so that
                    // unset positions do not stretch the bounds.
                    if (pos.latitude != 0 && pos.longitude != 0) {
                         builder.include(pos);
                    }
               }
               // 30 pixels of padding; with no included markers build() throws and the camera
               // stays where it is.
               CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 30);
               mMap.moveCamera(cu);
          } catch (Exception e) {
          }
     }

     /**
      * Renders a layout to a bitmap so that it can be used as a marker icon, since markers take
      * bitmaps rather than views.
      */
     public static Bitmap createDrawableFromView(Context context, View view) {
          DisplayMetrics displayMetrics = new DisplayMetrics();
          ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
          view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));
          // The raw pixel counts are passed as measure specs; with no mode bits set they act as
          // unspecified, so the view measures to its wrap-content size.
          view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
          view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
          view.buildDrawingCache();
          Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                  view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

          Canvas canvas = new Canvas(bitmap);
          view.draw(canvas);

          return bitmap;
     }

     /**
      * Expects two points per leg in latlngList, leg start then leg end, so nStops is legs plus
      * one; 3 legs give 6 points and 4 stops.
      */
     public static void showDirectionMap(Context context, ArrayList<LatLng> latlngList,
                                         double[] polyllines, ArrayList<String> typeLocation, ArrayList<String> stopSchduleList, String mLanguage) {
          int nStops = latlngList.size() / 2 + 1;
          if (nStops <= 1) {
               return;
          }
          int[] polyTypes = new int[nStops];
          int i = 0;
          // Types beyond nStops - 1 are ignored; after the loop i points at the slot after the
          // last typed leg, which becomes the final marker.
          for (i = 0; i < typeLocation.size(); i++) {
               if (i >= (nStops - 1)) {
                    break;
               }
               String type = typeLocation.get(i);
               if (type.equals("WALK")) {
                    polyTypes[i] = R.layout.map_icon_walk;
               } else if (type.equals("DRIVING")) {
                    polyTypes[i] = R.layout.map_icon_driving;
               } else if (type.equals("SUBWAY")) {
                    polyTypes[i] = R.layout.map_icon_metro;
               } else if (type.equals("TRAIN")) {
                    polyTypes[i] = R.layout.map_icon_train;
               } else if (type.equals("FERRY")) {
                    polyTypes[i] = R.layout.map_icon_ferry;
               } else if (type.equals("BUS")) {
                    polyTypes[i] = R.layout.map_icon_bus;
               } else {
                    polyTypes[i] = R.layout.map_icon_final;
               }
          }
          polyTypes[i] = R.layout.map_icon_final;
          String stops[] = new String[nStops];
          double laList[] = new double[nStops];
          double loList[] = new double[nStops];
          int j = 0;
          // Each leg's stop sits at its start point (index 2j) and its label depends on the travel
          // mode: driving shows only the number, walking adds the schedule text, other modes
          // prefix "Take".
          for (j = 0; j < latlngList.size() / 2; j++) {
               String type = typeLocation.get(j);
               if (type.equals("DRIVING")) {
                    stops[j] = "[" + (j + 1) + "]";
               } else if (type.equals("WALK")) {
                    stops[j] = "[" + (j + 1) + "] " + stopSchduleList.get(j);
               } else {
                    if (mLanguage.equals("En")) {
                         stops[j] = "[" + (j + 1) + "] Take " + stopSchduleList.get(j);
                    } else {
                         stops[j] = "[" + (j + 1) + "] 搭" + stopSchduleList.get(j);
                    }
               }
               laList[j] = latlngList.get(j * 2).latitude;
               loList[j] = latlngList.get(j * 2).longitude;
          }

          // use the last point as stop position
          if (mLanguage.equals("En")) {
               stops[j] = "[" + (j + 1) + "] Destination";
          } else {
               stops[j] = "[" + (j + 1) + "] 終點";
          }
          // The destination is the end point of the last leg; with 3 legs j is 3 and index 5 is
          // used.
          laList[j] = latlngList.get(j * 2 - 1).latitude;
          loList[j] = latlngList.get(j * 2 - 1).longitude;

          // start the new activity to show the route
          Intent intent = new Intent(context, BasicMapDemoActivity.class);

          if (mLanguage.equals("En")) {
               intent.putExtra("Title", "Direction Plan Route");
          } else {
               intent.putExtra("Title", "路線規劃地圖");
          }
          intent.putExtra("StopName", stops);
          intent.putExtra("Lagitude", laList);
          intent.putExtra("Logitude", loList);
          intent.putExtra("FocusLagitude", laList[0]);
          intent.putExtra("FocusLogitude", loList[0]);
          intent.putExtra("PolyLine", polyllines);
          intent.putExtra("PolyLineTypes", polyTypes);
          intent.putExtra("DetailMarker", true);
          intent.putExtra("ShowLine", true);
          context.startActivity(intent);
     }

     public void showOneStopActivity(Context context, String stopName, double lat,
                                     double log) {
          // The first point is this map's first stop and the second is the clicked stop with its
          // "[n]" tag removed.
          Intent intent = new Intent(context, ShowOneStopActivity.class);
          String names[] = new String[2];
          double la[] = new double[2];
          double lo[] = new double[2];
          names[0] = Translation.translation("目前位置");
          names[1] = stopName.replaceAll("\\[.*?\\]", "").trim();
          la[0] = lag[0];
          // this.log is needed because the parameter named log hides the field.
          lo[0] = this.log[0];
          la[1] = lat;
          lo[1] = log;
          intent.putExtra("StopName", names);
          intent.putExtra("Lagitude", la);
          intent.putExtra("Logitude", lo);
          intent.putExtra("Language", mLanguage);
          context.startActivity(intent);
     }

     public void showNearbyStopOnMap(LatLng point) {
          try {
               double latitude = point.latitude;
               double longitude = point.longitude;
               HashMap nearestStop = Util.getNearestStop(latitude, longitude);
               // A null result becomes an empty map so the stop list screen still opens.
               HashMap stopInfoList = nearestStop == null ? new HashMap() : nearestStop;
               Intent intent = new Intent(mContext, NearStopActivity.class);
               intent.putExtra("Lagitude", latitude);
               intent.putExtra("Logitude", longitude);
               intent.putExtra("StopInfoList", stopInfoList);
               intent.putExtra("Query", Translation.translation(mLanguage, "目的地點附近的站牌", "Route Stops at the Location"));
               intent.putExtra("Language", mLanguage);
               intent.putExtra("ShowTransferRoute", "1");
               mContext.startActivity(intent);
          } catch (Exception e) {
          }
     }

     public void showDirectionOnMap(LatLng point) {
          // Directions run from the focus point to the tapped point.
          ShowDetailInfo.showLocationRoute(mContext, mLanguage, "USELATLOG", focusLag,
                  focusLog, point.latitude, point.longitude);
     }

     /**
      * Downloads and draws the textured rail line of one train type on the map, using cachedPath
      * when it is already filled.
      */
     public class downloadTrainRoutePath extends AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
          String mRoutes;

          public downloadTrainRoutePath(String routes) {
               mRoutes = routes;
          }

          @Override
          protected void onPreExecute() {
               // The dialog shows only the progress layout on a transparent background.
               barProgressDialog = ProgressDialog.show(BasicMapDemoActivity.this, null, null, true);
               barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
               barProgressDialog.setContentView(R.layout.progress_bar);
          }

          @Override
          protected HashMap<String, ArrayList<LocationInfo>> doInBackground(Void... params) {
               HashMap<String, ArrayList<LocationInfo>> allKeyList = new HashMap<String, ArrayList<LocationInfo>>();
               try {
                    String[] encodedPath = cachedPath;
                    if (encodedPath == null) {
                         // "*" is passed as the second argument for train shapes, where bus routes
                         // pass a direction.
                         encodedPath = BusDataGateway.downloadRouteEncodedShape(mRoutes, "*");
                         if (encodedPath != null) {
                              cachedPath = encodedPath;
                         }
                    }
                    if (encodedPath != null && encodedPath.length != 0) {
                         int pathTime = 0;
                         // entries come in pairs; the second of each pair is the encoded path
                         for (int j = 0; j < encodedPath.length; j += 2) {
                              String path = encodedPath[j + 1];
                              List<LatLng> decodedPath = new ArrayList<LatLng>();
                              try {
                                   decodedPath = PolyUtil.decode(path);
                              } catch (Exception e) {
                              }
                              // simply the encoded Path by 10 meters
                              List<LatLng> subDecodedPath = PolyUtil.simplify(decodedPath, 10);
                              ArrayList<LatLng> list = new ArrayList<LatLng>();
                              list.addAll(subDecodedPath);
                              ArrayList<LocationInfo> pathInfo = new ArrayList<LocationInfo>();
                              for (int i = 0; i < list.size(); i++) {
                                   pathInfo.add(new LocationInfo(list.get(i).latitude, list.get(i).longitude));
                              }
                              allKeyList.put(pathTime + "", pathInfo);
                              pathTime++;
                         }
                    }
               } catch (Exception e) {
               }
               return allKeyList;
          }

          @Override
          protected void onPostExecute(HashMap<String, ArrayList<LocationInfo>> pathInfoList) {
               try {
                    if (barProgressDialog != null && barProgressDialog.isShowing()) {
                         barProgressDialog.dismiss();
                    }
               } catch (Exception e) {
               }
               TextureStyle grayStyle = TextureStyle.newBuilder(BitmapDescriptorFactory.fromResource(R.drawable.linklineverticalrailshortgray)).build();
               // THSR lines use an orange rail texture and other train types a gray one, stamped
               // over a white stroke.
               TextureStyle railStyle = mRoutes.equals("thsr")
                       ? TextureStyle.newBuilder(BitmapDescriptorFactory.fromResource(R.drawable.linklineverticalrailshortorange)).build()
                       : grayStyle;
               StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(Color.WHITE).stamp(railStyle).build());
               for (String key : pathInfoList.keySet()) {
                    ArrayList<LatLng> path = new ArrayList<LatLng>();
                    ArrayList<LocationInfo> value = pathInfoList.get(key);
                    for (int i = 0; i < value.size(); i++) {
                         path.add(new LatLng(value.get(i).latitude, value.get(i).longitude));
                    }
                    PolylineOptions option = new PolylineOptions();
                    option.addAll(path);
                    option.width(15);
                    option.color(Color.parseColor("#888888"));
                    option.addSpan(span);
                    mMap.addPolyline(option);
               }
          }
     }

     /**
      * Downloads the shape of one route and draws it as coloured polylines, either plain or as
      * arrowed segments.
      */
     public class downloadRoutePath extends AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
          HashSet<String> mRoutes;

          public downloadRoutePath(HashSet<String> mRoutes) {
               this.mRoutes = mRoutes;
          }

          protected void onPreExecute() {
          }

          @Override
          protected HashMap<String, ArrayList<LocationInfo>> doInBackground(Void... params) {
               // Only a single route id is handled; zero or several ids produce no shape.
               if (mRoutes.size() > 1 || mRoutes.size() == 0) {
                    return new HashMap<String, ArrayList<LocationInfo>>();
               }
               try {
                    final ArrayList<String> routeIds = new ArrayList<String>();
                    routeIds.addAll(mRoutes);
                    // Non-MRT routes whose id starts with "nyc" get a shape per direction straight
                    // from BusDataGateway.getRouteShape, without caching.
                    if (bIsMRTRoute == false && routeIds.get(0).startsWith("nyc")) {
                         ArrayList<String> encodedPaths = BusDataGateway.getRouteShape(routeIds.get(0),
                                 mDirection + "");
                         HashMap<String, ArrayList<LocationInfo>> allKeyList = new HashMap<String, ArrayList<LocationInfo>>();
                         int pathTime = 0;
                         for (String path : encodedPaths) {
                              List<LatLng> decodedPath = PolyUtil.decode(path);
                              List<LatLng> subDecodedPath = PolyUtil.simplify(decodedPath, 10);
                              ArrayList<LatLng> list = new ArrayList<LatLng>();
                              list.addAll(subDecodedPath);
                              // the data need to be formated, can use a parser here
                              ArrayList<LocationInfo> pathInfo = new ArrayList<LocationInfo>();
                              for (int i = 0; i < list.size(); i++) {
                                   pathInfo.add(new LocationInfo(list.get(i).latitude, list.get(i).longitude));
                              }
                              allKeyList.put(pathTime + "", pathInfo);
                              pathTime++;
                         }
                         return allKeyList;
                    }
               } catch (Exception e) {
               }
               // Plain route maps take their shape from NearbyAPI and decode it with
               // decodeRouteShape; live maps and MRT routes use the cached or downloaded encoded
               // shape.
               if (bIsMRTRoute == false && busTracking == null
                       && mArrivalTimeStopInfo == null) {
                    HashMap<String, ArrayList<LocationInfo>> path = NearbyAPI.downloadRoutePath(mRoutes);
                    return decodeRouteShape(path);
               } else {
                    try {
                         String[] encodedPath = cachedPath;
                         if (encodedPath == null) {
                              if (bIsMRTRoute) {
                                   // MRT shapes are fetched under the id returned by
                                   // MRTMapActivity.removeChinese and without a direction.
                                   encodedPath = BusDataGateway.downloadRouteEncodedShape(MRTMapActivity.removeChinese(mRouteId), null);
                              } else {
                                   encodedPath = BusDataGateway.downloadRouteEncodedShape(mRouteId, mDirection + "");
                              }
                              cachedPath = encodedPath;
                         }
                         if (encodedPath == null || encodedPath.length == 0) {
                              return new HashMap<String, ArrayList<LocationInfo>>();
                         }
                         ArrayList<String> encodedPaths = new ArrayList<String>(Arrays.asList(encodedPath));
                         HashMap<String, ArrayList<LocationInfo>> allKeyList = new HashMap<String, ArrayList<LocationInfo>>();
                         int pathTime = 0;
                         for (String path : encodedPaths) {
                              List<LatLng> decodedPath = new ArrayList<LatLng>();
                              try {
                                   // A path starting with "LATLON" is a plain comma list rather
                                   // than an encoded polyline; "LATLON25.0,121.5,25.1,121.6" gives
                                   // two points.
                                   if (path.startsWith("LATLON") == false) {
                                        decodedPath = PolyUtil.decode(path);
                                   } else {
                                        path = path.substring(6);
                                        String[] pathArray = path.split(",");
                                        decodedPath = new ArrayList<LatLng>();
                                        for (int i = 0; i < pathArray.length; i += 2) {
                                             decodedPath.add(new LatLng(Double.parseDouble(pathArray[i]), Double.parseDouble(pathArray[i + 1])));
                                        }
                                   }
                              } catch (Exception e) {
                              }
                              // simply the encoded Path by 10 meters
                              List<LatLng> subDecodedPath = PolyUtil.simplify(decodedPath, 10);
                              ArrayList<LatLng> list = new ArrayList<LatLng>();
                              list.addAll(subDecodedPath);
                              // the data need to be formated, can use a parser here
                              ArrayList<LocationInfo> pathInfo = new ArrayList<LocationInfo>();
                              for (int i = 0; i < list.size(); i++) {
                                   pathInfo.add(new LocationInfo(list.get(i).latitude, list.get(i).longitude));
                              }
                              allKeyList.put(pathTime + "", pathInfo);
                              pathTime++;
                         }
                         return allKeyList;
                    } catch (Exception e1) {
                    }
                    return new HashMap<String, ArrayList<LocationInfo>>();
               }
          }

          protected void onPostExecute(final HashMap<String, ArrayList<LocationInfo>> pathInfoList) {
               try {
                    // The major number of the Android release string decides the drawing style;
                    // "13.0" gives 13, and versions from 7 draw arrowed segments for non-MRT
                    // routes.
                    double android_version = Double.parseDouble(android.os.Build.VERSION.RELEASE.split("\\.")[0]);
                    if (android_version >= 7 && (bIsMRTRoute == false)) {
                         drawLineWithArrow(pathInfoList);
                         return;
                    }
               } catch (Exception e1) {
               }
               try {
                    String[] colors;
                    String[] colorTestA = {"00ff00", "00ffff", "FFA500", "aaffdd"};
                    String[] colorTestB = {"a569bd"};    // for busTracking
                    colors = colorTestA;
                    // Live maps use one purple colour; other maps cycle through four colours in
                    // the key order of the HashMap, which is not the order of the downloaded
                    // paths.
                    if (busTracking != null || mArrivalTimeStopInfo != null) {
                         colors = colorTestB;
                    }
                    clearPolyLines();
                    int nTimes = 0;
                    for (String key : pathInfoList.keySet()) {
                         String color = colors[nTimes++ % colors.length];
                         ArrayList<LatLng> path = new ArrayList<LatLng>();
                         ArrayList<LocationInfo> value = pathInfoList.get(key);
                         for (int i = 0; i < value.size(); i++) {
                              path.add(new LatLng(value.get(i).latitude, value.get(i).longitude));
                         }
                         PolylineOptions option = new PolylineOptions();
                         option.addAll(path);
                         // Non-MRT routes outside "hkl" and "hkr" are drawn 2 pixels wide, or 5 in
                         // live modes; the others use the route colour at 15 pixels.
                         if (bIsMRTRoute == false && mRouteId.startsWith("hkl") == false && mRouteId.startsWith("hkr") == false) {
                              if (busTracking == null && mArrivalTimeStopInfo == null) {
                                   option.width(2);
                              } else {
                                   option.width(5);
                              }
                         } else {
                              try {
                                   RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
                                   // The colour comes from the route's colour field, or else from
                                   // a company name of the form "name#RRGGBB"; the leading "#" is
                                   // dropped because it is added back when parsing.
                                   String color1 = ri.color;
                                   if (color1 == null) {
                                        String companyName = ri.getCompanyName();
                                        String[] ss = companyName.split("#");
                                        if (ss.length == 2) {
                                             color1 = "#" + ss[1];
                                        }
                                   }
                                   if (color1 != null) {
                                        color = color1.substring(1);
                                   }
                              } catch (Exception e1) {
                              }
                              option.width(15);
                         }
                         option.color(Color.parseColor("#" + color));
                         Polyline polyLine = mMap.addPolyline(option);
                         routeShapes.add(polyLine);
                    }
               } catch (Exception e) {
               }
          }

          @SuppressLint("NewApi")
          protected void drawLineWithArrow(final HashMap<String, ArrayList<LocationInfo>> pathInfoList) {
               try {
                    String[] colors;
                    String[] colorTestA = {"00ff00", "00ffff", "FFA500", "aaffdd"};
                    String[] colorTestB = {"a569bd"};    // for busTracking
                    colors = colorTestA;
                    if (busTracking != null || mArrivalTimeStopInfo != null) {
                         colors = colorTestB;
                    }
                    // For MRT
                    try {
                         // For "hkl" and "hkr" routes the route colour replaces the palette; here
                         // the colour is kept without "#" in both branches.
                         if (mRouteId.startsWith("hkl") || mRouteId.startsWith("hkr")) {
                              RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
                              String color1 = ri.color;
                              if (color1 == null) {
                                   String companyName = ri.getCompanyName();
                                   String[] ss = companyName.split("#");
                                   if (ss.length == 2) {
                                        color1 = ss[1];
                                   }
                              } else {
                                   color1 = color1.substring(1);
                              }
                              if (color1 != null) {
                                   colors = new String[]{color1};
                              }
                         }
                    } catch (Exception e1) {
                    }
                    clearPolyLines();
                    int nTimes = 0;
                    for (String key : pathInfoList.keySet()) {
                         String color = colors[nTimes++ % colors.length];
                         ArrayList<LatLng> path = new ArrayList<LatLng>();
                         ArrayList<LocationInfo> value = pathInfoList.get(key);
                         BitmapDescriptor bd = getEndCapIcon(mContext, Color.parseColor("#" + color));
                         // n points give n - 1 segments; with 4 points segments 0 to 2 are drawn
                         // and the last one has no caps.
                         int sz = value.size() - 1;
                         for (int i = 0; i < sz; i++) {
                              PolylineOptions option = new PolylineOptions();
                              option.add(new LatLng(value.get(i).latitude, value.get(i).longitude),
                                      new LatLng(value.get(i + 1).latitude, value.get(i + 1).longitude));
                              if (busTracking == null && mArrivalTimeStopInfo == null) {
                                   option.width(2);
                              } else {
                                   option.width(5);
                              }
                              option.color(Color.parseColor("#" + color));
                              if (i != sz - 1) {
                                   option.startCap(new RoundCap());
                                   option.endCap(new CustomCap(bd, 4));
                                   option.jointType(JointType.ROUND);
                              }
                              Polyline polyLine = mMap.addPolyline(option);
                              routeShapes.add(polyLine);
                         }
                    }
               } catch (Exception e) {
               }
          }
     }

     /**
      * Fetches the data for the current mode on a worker thread and then starts the map, whose
      * onMapReady rebuilds the markers from the fresh arrays.
      */
     public class updateBusLocationThread extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {

          @Override
          protected void onPreExecute() {
               barProgressDialog = ProgressDialog.show(mContext, null, null, true);
               barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
               barProgressDialog.setContentView(R.layout.progress_bar);
          }

          @Override
          protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
               try {
                    // Train routes rebuild stops and the train position, arrival-time mode
                    // rebuilds stops with arrival times, and otherwise only the vehicle
                    // placeholders are refreshed.
                    if (TrainActivity.getTrainType(mRouteId) >= 0) {
                         composeTrainMarkerStopName();
                    } else if (mArrivalTimeStopInfo != null) {
                         updateBusLocationAndArrivalTime();
                    } else {
                         mBusLocationInfoList = updateBusLocation(mBusLocationInfoList, false);
                    }
               } catch (Exception e) {
               }
               return mBusLocationInfoList;
          }

          protected void onPostExecute(ArrayList<BusLocationInfo> result) {
               try {
                    if (barProgressDialog != null && barProgressDialog.isShowing()) {
                         barProgressDialog.dismiss();
                    }
               } catch (Exception e) {
               }
               try {
                    // update current gps location, since the info may have been updated.
                    // get current location
                    if (mArrivalTimeStopInfo != null) {
                         // In arrival-time mode the camera moves to the stop nearest the user,
                         // when one lies near enough.
                         updateFocusLatLog();
                    }
                    // update map for display
                    startGoogleMap();
               } catch (Exception e) {
               }
          }
     }

     // Focus on the stop nearest to the current GPS position
     public void updateFocusLatLog() {
          try {
               // get current gps location
               GPSTracker gps = new GPSTracker(mContext, null);
               if (gps.canGetLocation()) {
                    double latitude = gps.getLatitude();     // GPS address
                    double longitude = gps.getLongitude();
                    // The large starting distance acts as infinity; an empty stop list keeps it,
                    // so the focus does not change.
                    double shortestDistance = 1E20;
                    double latfound = 0, lonfound = 0;
                    // search existing stop location for matching
                    for (StopInfo si : mArrivalTimeStopInfo) {
                         double distance = GPSDistance.GetDistance(latitude, longitude, si.lat(),
                                 si.log());
                         if (distance < shortestDistance) {
                              shortestDistance = distance;
                              latfound = si.lat();
                              lonfound = si.log();
                         }
                    }
                    // update focus position
                    if (shortestDistance < 300) {
                         focusLag = latfound;
                         focusLog = lonfound;
                    }
               }
               // GPS tracking is stopped whether or not a position was obtained.
               gps.stopUsingGPS();
          } catch (Exception e) {
          }
     }

     public boolean needUpdateBusLocation(ArrayList<BusLocationInfo> busLocationList) {
          if (busLocationList == null) {
               return false;
          }
          try {
               for (BusLocationInfo bli : busLocationList) {
                    // Any one placeholder with azimuth "REALTIME" makes the list need a download.
                    if (bli.azimuth.equals("REALTIME")) {
                         return true;
                    }
               }
          } catch (Exception e) {
          }
          return false;
     }

     /**
      * Builds a new list with every entry kept as is unless it is a "REALTIME" placeholder or the
      * refresh is manual; those are replaced by fresh data for the same plate, and any exception
      * returns the input list unchanged.
      */
     public ArrayList<BusLocationInfo> updateBusLocation(ArrayList<BusLocationInfo> busLocationList, boolean bManualRefresh) {
          if (busLocationList == null) {
               return busLocationList;
          }
          try {
               ArrayList<BusLocationInfo> result = new ArrayList<BusLocationInfo>();
               for (BusLocationInfo bli : busLocationList) {
                    // keep entries that need no refresh
                    if (bli.azimuth.equals("REALTIME") == false && bManualRefresh == false) {
                         result.add(bli);
                         continue;
                    }
                    // For arrival time
                    HashMap<String, Integer> estimateTime = new HashMap<String, Integer>();
                    ArrayList<BusLocationInfo> busLocationInfoList = new ArrayList<BusLocationInfo>();
                    // The source of arrival times and positions depends on the route id prefix;
                    // routes matching no listed prefix use BusDataGateway.getBusLocation, adding
                    // trip-based estimates for "nyc" routes.
                    if (mRouteId.startsWith("edb")) {
                         JSONArray ja = BusQueryApi.getBusSchedule2(new String[]{mRouteId}, true);
                         ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
                         HashMap<String, Integer> stopTravelTime = RouteStopActivity.setTravelTime(stopInfoList, ja, null);
                         estimateTime = ArrivalTimeDownloader.getEDBVehicleTripArrivalTime(mRouteId, bli.plateNum, stopTravelTime, busLocationInfoList);
                    } else if (mRouteId.startsWith("lon")) {
                         estimateTime = ArrivalTimeDownloader.downloadLonStopArrivalTime(mRouteId, bli.plateNum, busLocationInfoList);
                    } else if (mRouteId.startsWith("cta")) {
                         estimateTime = ArrivalTimeDownloader.downloadCTAStopArrivalTime(mRouteId, bli.plateNum, busLocationInfoList);
                    } else {
                         busLocationInfoList = BusDataGateway.getBusLocation(mRouteId);
                         if (mRouteId.startsWith("nyc") && busLocationInfoList != null) {  //For regular NYC stops
                              HashSet<String> tripIds = new HashSet<String>();
                              for (BusLocationInfo info : busLocationInfoList) {
                                   if (info.plateNum.equals(bli.plateNum) == false) {
                                        continue;
                                   }
                                   if (info.tripId != null && info.tripId.isEmpty() == false) {
                                        tripIds.add(info.tripId);
                                   }
                              }
                              if (tripIds.size() > 0) {
                                   estimateTime = ArrivalTimeDownloader.downloadNYCStopIdArrivalTime(mRouteId, tripIds, null);
                              }
                         }
                    }

                    // Retrieve info for tracking
                    if (busLocationInfoList != null && busLocationInfoList.size() > 0) {
                         BusLocationInfo newBli = null;
                         // find the bli
                         for (BusLocationInfo info : busLocationInfoList) {
                              // The fresh entry is found by plate number; when the plate is absent
                              // the old entry is kept.
                              if (info.plateNum.equals(bli.plateNum)) {
                                   newBli = info;
                                   break;
                              }
                         }
                         if (newBli != null) {
                              if (mStopName != null && mStopIdList != null) {
                                   // GTFS-RT routes outside "nyc" take per-vehicle estimates,
                                   // while routes outside "nyc", "cta" and "lon" have stop ids
                                   // merged into the location list instead.
                                   if (mRouteId.startsWith("nyc") == false && ArrivalTimeDownloader.isSupportGTFSRTTripTravelTime(mRouteId)) {
                                        estimateTime = ArrivalTimeDownloader.downloadGTFSRTStopIdPlateNumArrivalTime(mRouteId, bli.plateNum);
                                   } else if (!mRouteId.startsWith("nyc") && !mRouteId.startsWith("cta") && !mRouteId.startsWith("lon")) {
                                        BusDataGateway.mergeAccurateStopIdToBusLocation(mRouteId, bli.plateNum, busLocationList, estimateTime, true);
                                   }
                                   // reset the snippet for display
                                   mStopNameExtraInfo = new String[mStopIdList.length];
                                   for (int i = 0; i < mStopIdList.length; i++) {
                                        Integer time = estimateTime.get(mStopIdList[i]);
                                        if (time != null) {
                                             // Estimates are seconds shown as whole minutes, so
                                             // 125 seconds becomes "2min"; stops without an
                                             // estimate get no circle text.
                                             mStopNameExtraInfo[i] = (time / 60) + Translation.translation(mLanguage, "分", "min");
                                        } else {
                                             mStopNameExtraInfo[i] = null;
                                        }
                                   }
                              }
                              // The stop info of the old entry carries over to the fresh one.
                              newBli.stopInfo = bli.stopInfo;
                              // we need to share the location focus for the other markers.
                              focusLag = newBli.lat;
                              focusLog = newBli.log;
                              mDirection = newBli.direction;
                              // need to update the marker based on the snippet
                              // reset lag/log/mStopName/mStopIdList
                              composeNewMarkerStopName(mRouteId, newBli.direction + "");
                              bNeedSetupTimer = true;
                              // setupRefreshTimer creates the timers only while bFirstTime is
                              // true, so repeated calls during refreshes add no further timers.
                              setupRefreshTimer();  // because of refresh own data
                              bli = newBli;
                         }
                    }
                    result.add(bli);
               }
               return result;
          } catch (Exception e) {
          }
          return busLocationList;
     }

     /**
      * Arrival-time refresh for routes whose id starts with "cta" or "nyc": fetches vehicles and
      * stop estimates, keeps vehicles of the current direction and rebuilds every stop array from
      * mArrivalTimeStopInfo.
      */
     public void updateBusLocationAndArrivalTimeCTA() {
          try {
               ArrayList<BusLocationInfo> busLocationInfoList = new ArrayList<BusLocationInfo>();
               HashMap<String, Integer> estimateTime = new HashMap<String, Integer>();
               if (mRouteId.startsWith("nyc")) {  //For regular NYC stops
                    busLocationInfoList = BusDataGateway.getBusLocation(mRouteId);
                    HashSet<String> tripIds = new HashSet<String>();
                    for (BusLocationInfo info : busLocationInfoList) {
                         if (info.direction != mDirection) {
                              continue;
                         }
                         if (info.tripId != null && info.tripId.isEmpty() == false) {
                              tripIds.add(info.tripId);
                         }
                    }
                    if (tripIds.size() > 0) {
                         estimateTime = ArrivalTimeDownloader.downloadNYCStopIdArrivalTime(mRouteId, tripIds, null);
                    }
               } else {
                    // The download fills busLocationInfoList in place as well as returning the
                    // estimates by stop id.
                    estimateTime = ArrivalTimeDownloader.downloadCTAStopArrivalTime(mRouteId, null, busLocationInfoList);
               }
               mBusLocationInfoList = new ArrayList<BusLocationInfo>();
               for (BusLocationInfo bli : busLocationInfoList) {
                    if (bli.direction != mDirection) {
                         continue;
                    }
                    mBusLocationInfoList.add(bli);
               }
               bStopNameContainMyLocation = false;
               mStopName = new String[mArrivalTimeStopInfo.size()];
               lag = new double[mArrivalTimeStopInfo.size()];
               log = new double[mArrivalTimeStopInfo.size()];
               mStopIdList = new String[mArrivalTimeStopInfo.size()];
               mStopLocationIdList = new String[mArrivalTimeStopInfo.size()];
               mStopNameExtraInfo = new String[mArrivalTimeStopInfo.size()];
               for (int i = 0; i < mArrivalTimeStopInfo.size(); i++) {
                    StopInfo si = mArrivalTimeStopInfo.get(i);
                    // Stop labels are numbered from 1, for example "[1] Main St", so
                    // showMarkerInfo can split the number into the circle.
                    mStopName[i] = "[" + (i + 1) + "] " + si.name();
                    mStopIdList[i] = si.stopId;
                    mStopLocationIdList[i] = si.stopLocationId;
                    lag[i] = si.lat();
                    log[i] = si.log();
                    String arrivalTime = "";
                    Integer time = estimateTime.get(si.stopId);
                    if (time != null) {
                         arrivalTime = ShowDetailInfo.convertEstimateTime(time, mRouteId);
                    }
                    if (arrivalTime != null && arrivalTime.isEmpty() == false) {
                         mStopNameExtraInfo[i] = arrivalTime;
                    } else {
                         mStopNameExtraInfo[i] = null;
                    }
               }
               bNeedSetupTimer = true;
               setupRefreshTimer();  // because of refresh own data
          } catch (Exception e) {
          }
     }

     /**
      * Arrival-time refresh for other routes: downloads estimates into mArrivalTimeStopInfo,
      * collects vehicles, keeps those of the current direction, and rebuilds the stop arrays with
      * arrival text.
      */
     public void updateBusLocationAndArrivalTime() {
          try {
               if (mRouteId.startsWith("cta") || mRouteId.startsWith("nyc")) {
                    updateBusLocationAndArrivalTimeCTA();
                    return;
               }
               DownloadEstimateTime down = new DownloadEstimateTime();
               if (Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin")) {
                    down.addRouteIdToQueue(mArrivalTimeStopInfo);
               }
               //Update arrival time
               if (BusDataGateway.isHKRealtimeRoute(mRouteId) && BusDataGateway.isHKRealtimeWholeRoute(mRouteId)) {
                    // Routes that support whole-route realtime are queued under the key
                    // "routeId&ALL&ALL" so that every stop is fetched at once.
                    down.downloadArrivalTimeKernel(mRouteId + "&ALL&ALL", "", false);
               } else {
                    down.downloadArrivalTimeKernel(mRouteId, "", false);
               }
               Util.refreshArrivalTime(mArrivalTimeStopInfo);

               ArrayList<BusLocationInfo> busLocationInfoList = new ArrayList<BusLocationInfo>();
               if (mRouteId.startsWith("lon")) {
                    try {
                         for (StopInfo info : mArrivalTimeStopInfo) {
                              if (info.plateNum == null || info.plateNum.isEmpty()) {
                                   continue;
                              }
                              // Routes with the "lon" prefix give vehicles through plateNum,
                              // "plate<>..."; the first part is the plate, "null" is skipped, and
                              // the stop's own position is used as the vehicle position.
                              String[] ss = info.plateNum.split("<>");
                              //Add non-null stops
                              if ((ss[0].equals("null") == false)) {
                                   busLocationInfoList.add(new BusLocationInfo(ss[0],
                                           info.lat(), info.log(), Integer.parseInt(info.goBack), "", ""));
                              }
                         }
                    } catch (Exception e) {
                    }
               } else {
                    busLocationInfoList = BusDataGateway.getBusLocation(mRouteId);
               }
               mBusLocationInfoList = new ArrayList<BusLocationInfo>();
               for (BusLocationInfo bli : busLocationInfoList) {
                    if (bli.direction != mDirection) {
                         continue;
                    }
                    mBusLocationInfoList.add(bli);
               }
               bStopNameContainMyLocation = false;
               mStopName = new String[mArrivalTimeStopInfo.size()];
               lag = new double[mArrivalTimeStopInfo.size()];
               log = new double[mArrivalTimeStopInfo.size()];
               mStopIdList = new String[mArrivalTimeStopInfo.size()];
               mStopLocationIdList = new String[mArrivalTimeStopInfo.size()];
               mStopNameExtraInfo = new String[mArrivalTimeStopInfo.size()];
               for (int i = 0; i < mArrivalTimeStopInfo.size(); i++) {
                    StopInfo si = mArrivalTimeStopInfo.get(i);
                    mStopName[i] = "[" + (i + 1) + "] " + si.name();
                    mStopIdList[i] = si.stopId;
                    mStopLocationIdList[i] = si.stopLocationId;
                    lag[i] = si.lat();
                    log[i] = si.log();
                    String arrivalTime = "";
                    //Hide arrival time in marker info window
                    if (AdaptorBusStop.hideEmbeddedArrivalTimeInMarkerRoute(mRouteId)
                            || (Config.bAllowSGShowAllRouteStops == false && mRouteId.startsWith("sin"))
                            || (mRouteId.startsWith("hk") && BusDataGateway.isHKRealtimeWholeRoute(mRouteId) == false)) {
                         arrivalTime = null;
                    } else if (si.estimateTime == -98 && si.platform != null && !si.platform.isEmpty()) {
                         try {
                              if (ArrivalTimeDownloader.isSupportGTFSRTTripTravelTime(mRouteId)) {
                                   arrivalTime = si.platform.split("@@")[0].substring(0, 5);
                              } else {
                                   arrivalTime = si.platform;
                              }
                         } catch (Exception e) {
                         }
                    } else if (!mRouteId.startsWith("lon")) {
                         arrivalTime = ShowDetailInfo.convertEstimateTime(si.estimateTime, mRouteId);
                    } else if (si.estimateTime >= 0) {
                         arrivalTime = ShowDetailInfo.convertEstimateTime(si.estimateTime, mRouteId);
                    }
                    if (arrivalTime != null) {
                         mStopNameExtraInfo[i] = arrivalTime;
                    } else {
                         mStopNameExtraInfo[i] = null;
                    }
               }
               bNeedSetupTimer = true;
               setupRefreshTimer();  // because of refresh own data
          } catch (Exception e) {
          }
     }

     // Get the bitmap for the EndCap
     public BitmapDescriptor getEndCapIcon(Context context, int color) {
          // The end-cap image is multiplied by the line colour so that each arrow matches its
          // segment.
          Drawable d = ContextCompat.getDrawable(context, R.mipmap.endcap);
          d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
          d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

          Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                  Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          d.draw(canvas);

          return BitmapDescriptorFactory.fromBitmap(bitmap);
     }

     /**
      * Timer tasks run on a timer thread, so the ad setup is handed to the UI thread.
      */
     public class timerAds extends TimerTask {
          public void run() {
               runOnUiThread(new Runnable() {
                    public void run() {
                         showADS();
                    }
               });
          }
     }

     @SuppressWarnings("deprecation")
     public void setupTimerShowADS() {
          Timer timer = new Timer();
          TimerTask task = new timerAds();
          timer.schedule(task, 50);
     }

     public void showADS() {
          // Layout adjustment runs even when no ad is shown; its failures are ignored.
          try {
               ShowDetailInfo.adjustLayoutHeightForAds(this, this, (LinearLayout) findViewById(R.id.llAdviewText));
          } catch (Exception e) {
          }
          // Ads load only when the page, the resource flag, the global switch and the limit all
          // allow it; otherwise both ad views are hidden.
          if ((Config.isShowADS(IPAGE) && (getResources().getString(R.string.showads)).equals("1") &&
                  Config.SHOWADS && (Config.limittedAds == false))) {
               AdView adv1 = (AdView) findViewById(R.id.adView);
               AdRequest adRequest = Config.getAdquest();
               adv1.loadAd(adRequest);
          } else {
               try {
                    RelativeLayout adViewText = (RelativeLayout) findViewById(R.id.rlAdviewText);
                    adViewText.setVisibility(View.GONE);
               } catch (Exception e) {
               }
               AdView adv = (AdView) findViewById(R.id.adView);
               adv.setVisibility(View.GONE);
          }
     }

     public void clearPolyLines() {
          try {
               // Each polyline is removed from the map before its list entry, so none stays drawn
               // after its reference is gone.
               while (routeShapes.size() > 0) {
                    routeShapes.get(0).remove();
                    routeShapes.remove(0);
               }
          } catch (Exception e) {
          }
     }

     /**
      * Refreshes data on the timer thread using the same three paths as updateBusLocationThread,
      * with manual refresh forced, then asks refreshHandler to redraw on the UI thread.
      */
     public class timerRefresh extends TimerTask {
          public void run() {
               if (TrainActivity.getTrainType(mRouteId) >= 0) {
                    composeTrainMarkerStopName();
               } else if (mArrivalTimeStopInfo != null) {
                    updateBusLocationAndArrivalTime();
               } else {
                    mBusLocationInfoList = updateBusLocation(mBusLocationInfoList, true);
               }
               refreshHandler.obtainMessage(1).sendToTarget();
          }
     }

     public class timerCounter extends TimerTask {
          public void run() {
               // Runs once a second; the handler updates the counter text on the UI thread.
               refreshCounterHandler.obtainMessage(1).sendToTarget();
          }
     }

     /**
      * Created as a field, so it is bound to the looper of the thread that builds the activity and
      * its messages are handled there.
      */
     public Handler refreshCounterHandler = new Handler() {
          public void handleMessage(Message msg) {
               synchronized (objTimer) {
                    refreshCount++;
               }
               tvInstructionRight.setVisibility(View.VISIBLE);
               // Shows the seconds since the last update, for example "Renew:12s".
               tvInstructionRight.setText(Translation.translation(mLanguage, "離上次更新:", "Renew:") + refreshCount + Translation.translation(mLanguage, "秒", "s"));
          }
     };
     int refreshTimer;
     public Handler refreshHandler = new Handler() {
          public void handleMessage(Message msg) {
               // Rebuilds the markers from the arrays the timer task has just refreshed.
               showMarkerInfo(mMap);
               // get new timer
               refreshTimer = Config.RefreshTime;
               if (TrainActivity.getTrainType(mRouteId) >= 0) {
                    refreshTimer = 30;
               }
               synchronized (objTimer) {
                    refreshCount = 0;
               }
          }
     };

     public void cancelTimer() {
          try {
               // Cancelled timers are set to null, but bFirstTime stays false, so
               // setupRefreshTimer recreates them only after onResume sets it back to true.
               refreshTimer = Config.RefreshTime;
               if (TrainActivity.getTrainType(mRouteId) >= 0) {
                    refreshTimer = 30;
               }
               if (timer1 != null) {
                    timer1.cancel();
                    timer1 = null;
               }
               if (timer2 != null) {
                    timer2.cancel();
                    timer2 = null;
               }
          } catch (Exception e) {
          }
     }

     public void setupRefreshTimer() {
          try {
               // With a period of 30 seconds the first refresh runs after 30000 ms and then every
               // 30000 ms; the counter timer ticks every 1000 ms starting from 0.
               if (bFirstTime == true) {
                    refreshTimer = Config.RefreshTime;
                    if (TrainActivity.getTrainType(mRouteId) >= 0) {
                         refreshTimer = 30;
                    }
                    timer1 = new Timer();
                    TimerTask task1 = new timerRefresh();
                    timer1.schedule(task1, refreshTimer * 1000, refreshTimer * 1000);
                    bFirstTime = false;

                    refreshCount = 0;
                    timer2 = new Timer();
                    TimerTask task2 = new timerCounter();
                    timer2.schedule(task2, 1000, 1000);

               }
          } catch (Exception e1) {
          }
     }

     /**
      * Rebuilds the stop arrays from the stored stops of one direction, matching goBack as a
      * string such as "0" or "1"; mStopNameExtraInfo is left as it was.
      */
     public void composeNewMarkerStopName(String routeId, String goBack) {
          try {
               ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
               ArrayList<StopInfo> currentStopInfoList = new ArrayList<StopInfo>();
               for (StopInfo si : stopInfoList) {
                    if (si.goBack.equals(goBack) == true) {
                         currentStopInfoList.add(si);
                    }
               }

               bStopNameContainMyLocation = false;
               mStopName = new String[currentStopInfoList.size()];
               lag = new double[currentStopInfoList.size()];
               log = new double[currentStopInfoList.size()];
               mStopIdList = new String[currentStopInfoList.size()];
               mStopLocationIdList = new String[currentStopInfoList.size()];
               for (int i = 0; i < currentStopInfoList.size(); i++) {
                    mStopName[i] = "[" + (i + 1) + "] " + currentStopInfoList.get(i).name();
                    lag[i] = currentStopInfoList.get(i).lat();
                    log[i] = currentStopInfoList.get(i).log();
                    mStopIdList[i] = currentStopInfoList.get(i).stopId;
                    mStopLocationIdList[i] = currentStopInfoList.get(i).stopLocationId;
               }
          } catch (Exception e) {
          }
     }

     /**
      * Opens the single-stop screen listing transfer stops near the selected stop, within 250, or
      * 500 for the listed route prefixes, and opens nothing when none are found.
      */
     public void showOneStopActivity(StopInfo stopInfo) {
          try {
               double radiusLimit = 250d;
               if (stopInfo.routeId.startsWith("alr") || stopInfo.routeId.startsWith("tmr")
                       || stopInfo.routeId.startsWith("kmr") || stopInfo.routeId.startsWith("tam")
                       || stopInfo.routeId.startsWith("tcr") || stopInfo.routeId.startsWith("klr")) {
                    radiusLimit = 500;
               }
               String stopName = "";
               double latitude;
               double longitude;

               // Train stops built by clickStop keep "lat,lng" in stopLocationId and are named
               // from goBack.
               if (stopInfo.stopId.equals("TRAIN")) {
                    stopName = stopInfo.goBack;
                    latitude = Double.parseDouble(stopInfo.stopLocationId.split(",")[0]);
                    longitude = Double.parseDouble(stopInfo.stopLocationId.split(",")[1]);
               } else {
                    stopName = stopInfo.name();
                    latitude = stopInfo.lat();
                    longitude = stopInfo.log();
                    String stopLocationId = stopInfo.stopLocationId;
               }
               ArrayList stopInfoList = Util.getTransferStopInfo(latitude, longitude, radiusLimit);
               if (stopInfoList == null || stopInfoList.isEmpty()) {
                    return;
               }

               Intent intent = new Intent(mContext, ShowOneStopActivity.class);
               String names[] = new String[2];
               double la[] = new double[2];
               double lo[] = new double[2];
               names[0] = Translation.translation("目前位置");
               names[1] = stopName;
               // The first point is left at zero coordinates; only the stop itself and its
               // transfer list are meaningful here.
               la[0] = 0;
               lo[0] = 0;
               la[1] = latitude;
               lo[1] = longitude;
               intent.putExtra("StopInfoList", stopInfoList);
               intent.putExtra("ShowTransferRoute", "1");
               intent.putExtra("Radius", radiusLimit);
               intent.putExtra("StopName", names);
               intent.putExtra("Lagitude", la);
               intent.putExtra("Logitude", lo);
               intent.putExtra("Language", mLanguage);
               mContext.startActivity(intent);
          } catch (Exception e1) {
          }
     }


     /**
      * For train routes: places the train at its current station, shows any delay, parses the stop
      * list out of busTracking and chooses a focus stop.
      */
     public void composeTrainMarkerStopName() {
          try {
               mBusLocationInfoList = new ArrayList<BusLocationInfo>();
               focusLag = 0;
               focusLog = 0;
               // The train number follows a three-character prefix of the route id, which also
               // selects the station source below.
               String trainName = mRouteId.substring(3);
               // get train location
               JSONObject jo = null;
               // Only train type 0 has a live position; for other types no vehicle marker is
               // added.
               if (TrainActivity.getTrainType(mRouteId) == 0) {
                    jo = GetTRAInfo.getTrainPosition(trainName);
               }
               if (jo != null && jo.length() > 0) {
                    String intervalTime = jo.getString("UpdateTime");
                    // A position whose update time fails ShowDetailInfo.checkUpdateTime is
                    // discarded, so no train marker is drawn.
                    if (ShowDetailInfo.checkUpdateTime(intervalTime) == false) {
                         jo = null;
                    }
               }
               if (jo != null && jo.length() > 0) {
                    double latitude = 0;
                    double longitude = 0;
                    String stationId = jo.getString("StationID");
                    String delay = jo.get("DelayTime").toString();
                    String delayInfo = "";
                    // A delay of "0" or an empty value adds nothing; a delay of "5" appends a
                    // five-minute delay note to the instruction text.
                    if (delay.isEmpty() == false && delay.equals("0") == false) {
                         delayInfo = Translation.translation(mLanguage, "誤點", "Delay ") + delay + Translation.translation(mLanguage, "分", "m");
                    }
                    if (delayInfo.isEmpty() == false) {
                         TextView tvInstruction = (TextView) findViewById(R.id.tvMapInstruction);
                         tvInstruction.setText(mInstruction + " " + delayInfo);
                    }
                    JSONObject stationInfo = GetTRAInfo.getTrainStationInfo(mRouteId.toLowerCase().substring(0, 3), stationId);
                    if (stationInfo != null) {
                         try {
                              latitude = Double.parseDouble(stationInfo.getJSONObject("StationPosition").get("PositionLat").toString());
                              longitude = Double.parseDouble(stationInfo.getJSONObject("StationPosition").get("PositionLon").toString());
                         } catch (Exception e1) {
                         }
                         focusLag = latitude;
                         focusLog = longitude;

                         // create a list with one BusLocationInfo ele;
                         BusLocationInfo bli = new BusLocationInfo(delayInfo, focusLag, focusLog, 0, "", "");
                         mBusLocationInfoList.add(bli);
                    }
               }

               String[] stopInfo = busTracking.split("@@@")[0].split("@@");

               // reset all data accordingly
               bStopNameContainMyLocation = false;
               mStopName = new String[stopInfo.length];
               lag = new double[stopInfo.length];
               log = new double[stopInfo.length];
               mStopIdList = new String[stopInfo.length];
               mStopLocationIdList = new String[stopInfo.length];
               mStopNameExtraInfo = new String[stopInfo.length];
               for (int i = 0; i < stopInfo.length; i++) {
                    String[] info = stopInfo[i].split("@");
                    mStopName[i] = "[" + (i + 1) + "] " + info[1];
                    lag[i] = Double.parseDouble(info[3]);
                    log[i] = Double.parseDouble(info[4]);
                    mStopIdList[i] = info[0];
                    mStopLocationIdList[i] = "";
                    mStopNameExtraInfo[i] = info[2].replace("#", ":");
               }

               // Without a train position the focus is the stop nearest the user within 300, or
               // else the first stop.
               if (focusLag == 0) {
                    try {
                         GPSTracker gps = new GPSTracker(mContext, null);
                         if (gps.canGetLocation()) {
                              double latitude = gps.getLatitude();     // GPS address
                              double longitude = gps.getLongitude();
                              double shortestDistance = 1E20;
                              double latfound = 0, lonfound = 0;
                              // search existing stop location for matching
                              for (int i = 0; i < mStopName.length; i++) {
                                   double distance = GPSDistance.GetDistance(latitude, longitude, lag[i],
                                           log[i]);
                                   if (distance < shortestDistance) {
                                        shortestDistance = distance;
                                        latfound = lag[i];
                                        lonfound = log[i];
                                   }
                              }
                              // update focus position
                              if (shortestDistance < 300) {
                                   focusLag = latfound;
                                   focusLog = lonfound;
                              }
                         }
                         gps.stopUsingGPS();
                         if (focusLog == 0) {
                              focusLag = lag[0];
                              focusLog = log[0];
                         }
                    } catch (Exception e1) {
                    }
               }
               bNeedSetupTimer = true;
               setupRefreshTimer();  // because of refresh own data
          } catch (Exception e) {
          }
     }

     /**
      * The title becomes the route name plus the destination of the current direction; 0 uses the
      * destination and any other value the departure.
      */
     public void setupTitle() {
          try {
               RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
               String goBack = "";
               if (mDirection == 0) {
                    goBack = Translation.translation(mLanguage, "往", "To ") + ri.destination;
               } else {
                    goBack = Translation.translation(mLanguage, "往", "To ") + ri.departure;
               }
               getActionBar().setTitle(ri.name + " " + goBack);
          } catch (Exception e1) {
          }
     }

     /**
      * Picking a driven route shows the go and back buttons and hides the stop-name toggle.
      */
     public void setupBusStopDirection() {
          LinearLayout llshowstop = (LinearLayout) findViewById(R.id.llMapGroupBusPostionShowStop);
          llshowstop.setVisibility(View.VISIBLE);
          Button btnShowStopGo = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopGo);
          btnShowStopGo.setText(Translation.translation(mLanguage, "去程站牌", "Go-Stops"));
          btnShowStopGo.setOnClickListener(clickShowStopGo);
          Button btnShowStopBack = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopBack);
          btnShowStopBack.setText(Translation.translation(mLanguage, "回程站牌", "Back-stops"));
          btnShowStopBack.setOnClickListener(clickShowStopBack);
          final Button btnShowStopName = (Button) findViewById(R.id.imgShowInfo);
          btnShowStopName.setVisibility(View.GONE);
     }

     /**
      * Rebuilds the stop arrays for one direction of a route, clears arrival text, focuses on the
      * first stop and turns off highlighting.
      */
     public void setupNewRouteStop(String routeId, int goback) {
          try {
               ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
               ArrayList<StopInfo> currentStopInfoList = new ArrayList<StopInfo>();
               for (StopInfo si : stopInfoList) {
                    // goBack must parse as an integer; a value that does not abandons the whole
                    // rebuild through the catch.
                    if (Integer.parseInt(si.goBack) == goback) {
                         currentStopInfoList.add(si);
                    }
               }
               String[] stopName = new String[currentStopInfoList.size()];
               double[] la = new double[currentStopInfoList.size()];
               double[] lo = new double[currentStopInfoList.size()];
               mStopIdList = new String[currentStopInfoList.size()];
               mStopLocationIdList = new String[currentStopInfoList.size()];
               mStopNameExtraInfo = null;
               for (int i = 0; i < currentStopInfoList.size(); i++) {
                    stopName[i] = "[" + (i + 1) + "] " + currentStopInfoList.get(i).name();
                    la[i] = currentStopInfoList.get(i).lat();
                    lo[i] = currentStopInfoList.get(i).log();
                    mStopIdList[i] = currentStopInfoList.get(i).stopId;
                    mStopLocationIdList[i] = currentStopInfoList.get(i).stopLocationId;
                    if (i == 0) {
                         focusLag = la[i];
                         focusLog = lo[i];
                    }
               }
               mStopName = stopName;
               lag = la;
               log = lo;
               focusOnStopName = null;
               highLightMarkIndex = -2;
          } catch (Exception e1) {
          }
     }

     /**
      * In search mode a change of radio choice only repeats the tap hint.
      */
     OnCheckedChangeListener clickRgGroup = new OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
               showHint();
          }
     };

     OnClickListener clickShowInfo = new OnClickListener() {
          public void onClick(View v) {
               if (mMap != null) {
                    // Toggles between names and numbers on the markers, then rebuilds them.
                    bShowDetailMarkerInfo = !bShowDetailMarkerInfo;
                    final Button btnShowStopName = (Button) v;
                    if (bShowDetailMarkerInfo == true) {
                         btnShowStopName.setText(Translation.translation(mLanguage, "不顯示\n站牌名稱", "No Stop\nName"));
                    } else {
                         btnShowStopName.setText(Translation.translation(mLanguage, "顯示\n站牌名稱", "Stop\nName"));
                    }
                    showMarkerInfo(mMap);
               }
          }
     };

     /**
      * Switches the map to a route the vehicle has driven, starting with direction 0.
      */
     OnItemClickListener clickDrivedRouteId = new OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
               mRouteId = (String) adaptor.getItem(position);
               mGoBack = 0;
               setupBusStopDirection();
               setupNewRouteStop(mRouteId, mGoBack);
               showMarkerInfo(mMap);
          }
     };

     OnClickListener clickShowStopGo = new OnClickListener() {
          public void onClick(View v) {
               mGoBack = 0;
               setupNewRouteStop(mRouteId, mGoBack);
               showMarkerInfo(mMap);
          }
     };

     OnClickListener clickShowStopBack = new OnClickListener() {
          public void onClick(View v) {
               mGoBack = 1;
               setupNewRouteStop(mRouteId, mGoBack);
               showMarkerInfo(mMap);
          }
     };

     /**
      * Switches arrival-time mode to the other direction: keeps the stored stops whose goBack
      * matches, clears the cached shape and highlight, and reloads in the background without
      * moving the camera.
      */
     OnCheckedChangeListener clickChangeDirection = new OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
               try {
                    if (mArrivalTimeStopInfo == null) {
                         return;
                    }
                    hideClickStopPanel();
                    if (checkedId == R.id.radioMapDirection) {
                         mDirection = 1;
                    } else {
                         mDirection = 0;
                    }
                    setupTitle();
                    // keep only the stops of the selected direction
                    ArrayList<StopInfo> currentStopInfoList = new ArrayList<StopInfo>();
                    ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
                    for (StopInfo si : stopInfoList) {
                         if (si.goBack.equals("" + mDirection)) {
                              currentStopInfoList.add(si);
                         }
                    }
                    // If the new direction has no stops, the list becomes empty and the focus and
                    // first stop keep their old values.
                    mArrivalTimeStopInfo = currentStopInfoList;
                    if (currentStopInfoList.size() > 0) {
                         focusLag = mArrivalTimeStopInfo.get(0).lat();
                         focusLog = mArrivalTimeStopInfo.get(0).log();
                         firstStopInfo = mArrivalTimeStopInfo.get(0);
                    }
                    cachedPath = null;
                    focusOnStopName = null;
                    highLightMarkIndex = -2;
                    bMoveMap = false;
                    new updateBusLocationThread().execute();
               } catch (Exception e) {
               }
          }
     };

     /**
      * Linear search of the route's stops; returns null when the stop id is absent or lookup
      * fails.
      */
     public StopInfo findStopInfoByStopId(String routeId, String stopId) {
          try {
               ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
               for (StopInfo info : siList) {
                    if (info.stopId.equals(stopId)) {
                         return info;
                    }
               }
          } catch (Exception e) {
          }
          return null;
     }

     /**
      * Opens the stop panel for a clicked marker snippet; a snippet with a single field is a
      * vehicle plate, which opens the plate-number map instead.
      */
     public void clickStop(String snippet, String textArrivalNotification) {
          try {
               String[] info = snippet.split(":");
               if (info.length == 1) {  // bus location marker: the snippet is the plate number
                    try {
                         StopInfo stopInfo = mArrivalTimeStopInfo.get(0);
                         String showStopName = info[0];
                         // The plate map gets "routeId:plate" and the first stop of the direction.
                         snippet = stopInfo.routeId + ":" + showStopName;
                         CarTrackingNotification nCarTracking = new CarTrackingNotification();
                         nCarTracking.mLanguage = mLanguage;
                         nCarTracking.startPlateNumMap(mContext, stopInfo, snippet);
                    } catch (Exception e) {
                    }
                    return;
               }
               // "~~" goes back to ":" so the route id matches the stored one.
               final String routeId = info[0].replace("~~", ":");
               String stopName = info[2];
               StopInfo stopInfo = null;
               boolean bIsTrain = false;
               // Train stops are not stored, so a stop info is built from the snippet with stop id
               // "TRAIN" and "lat,lng" as location.
               if (TrainActivity.getTrainType(routeId) >= 0) { // train
                    String pos = info[3] + "," + info[4];
                    stopInfo = new StopInfo(routeId, "TRAIN", pos, info[2], 0, 0, "", "");
                    bIsTrain = true;
               } else { // bus
                    stopInfo = findStopInfoByStopId(routeId, info[5]);
                    if (stopInfo == null) {
                         return;
                    }
               }
               mSelectedStopInfo = stopInfo;

               // Stop numbers are made to start at 1 in each direction by subtracting that
               // direction's lowest sequence number; if direction 1 starts at 31, sequence 33
               // shows as 3.
               int direction0AdjustNo = 10000, direction1AdjustNo = 10000;
               if (bIsTrain == false) {
                    ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                    for (StopInfo si : stopInfoList) {
                         if (si.goBack.equals("1") == true && si.sequenceNo < direction1AdjustNo) {
                              direction1AdjustNo = si.sequenceNo;
                         }
                         if (si.goBack.equals("0") == true && si.sequenceNo < direction0AdjustNo) {
                              direction0AdjustNo = si.sequenceNo;
                         }
                    }
               }
               int sequenceNo = stopInfo.sequenceNo;
               if (stopInfo.goBack.equals("1") == true) {
                    sequenceNo = sequenceNo - direction1AdjustNo + 1;
               }
               if (stopInfo.goBack.equals("0") == true) {
                    sequenceNo = sequenceNo - direction0AdjustNo + 1;
               }
               try {
                    if (bIsTrain == false) {
                         showClickStopPanel("" + sequenceNo, stopName);
                    } else {
                         showClickStopPanel("", stopName);
                    }
                    // Show button on map
                    Button btnOneStop = (Button) findViewById(R.id.btnAdaptorStopMapRealtimeSchedule);
                    // Arrival text, when given, goes on a button; "Planned depart at: " is
                    // removed, and for "syd" routes any ",Trip:<digits>" part is also removed.
                    if (textArrivalNotification == null) {
                         btnOneStop.setVisibility(View.GONE);
                    } else {
                         FontFace.setFontAller(mLanguage, mContext, btnOneStop);
                         btnOneStop.setVisibility(View.VISIBLE);
                         String showArrivalTime = textArrivalNotification.replace("Planned depart at: ", "");
                         try {
                              if (stopInfo.routeId.startsWith("syd")) {
                                   showArrivalTime = showArrivalTime.replaceAll(",Trip:\\d+", "");
                              }
                         } catch (Exception e) {
                         }
                         btnOneStop.setText(Html.fromHtml(showArrivalTime));
                    }
               } catch (Exception e) {
               }

               try {
                    Button btnNearStop = (Button) findViewById(R.id.btnAdaptorStopMapOtherBus);
                    btnNearStop.setText(Translation.translation(mLanguage, "站牌附近\n其它公車", "Nearby\nBuses"));
                    // For train routes outside the "any" and "twn" cities the nearby-bus button
                    // gives way to a nearby-shops button, when enabled.
                    if (mRouteId != null && TrainActivity.getTrainType(mRouteId) >= 0 && Config.cityId.get(0).equals("any") == false && Config.cityId.get(0).equals("twn") == false) {  // disable "其它公車" for train currently.
                         btnNearStop.setVisibility(View.GONE);

                         // show nearby shop
                         Button btnLandmark = (Button) findViewById(R.id.btnAdaptorStopMapLandmark);
                         if (btnLandmark != null) {
                              btnLandmark.setVisibility(View.VISIBLE);
                              btnLandmark.setText(Translation.translation(mLanguage, "附近\n商店資訊", "Nearby\nThings"));
                              btnLandmark.setOnClickListener(clickNearbyAttraction);
                              if (Config.bEnableNearbyAttraction(0) == false) {
                                   btnLandmark.setVisibility(View.GONE);
                              }
                         }
                    } else {
                         btnNearStop.setOnClickListener(clickNearShop);
                    }
                    Button btnStopSchedule = (Button) findViewById(R.id.btnAdaptorStopMapStopSchedule);
                    btnStopSchedule.setText(Translation.translation(mLanguage, "本線本站\n時刻表", "Stop\nSchedule"));
                    btnStopSchedule.setOnClickListener(clickStopMapStopSchedule);
                    if (isSupportedShowStopSchedule()) {
                         btnStopSchedule.setVisibility(View.VISIBLE);
                    } else {
                         btnStopSchedule.setVisibility(View.GONE);
                    }

                    // Deal with Favorite Stop
                    btnAddFavoriteStop = (Button) findViewById(R.id.btnAdaptorStopMapFavoriteStop);
                    btnAddFavoriteStop.setOnClickListener(clickAddFavoriteStop);
                    // Train stops cannot be saved as favourites.
                    if (mRouteId != null && TrainActivity.getTrainType(mRouteId) >= 0) {
                         btnAddFavoriteStop.setVisibility(View.GONE);
                    } else {
                         refreshFavoriteStopButtonText();
                         btnAddFavoriteStop.setVisibility(View.VISIBLE);
                    }

                    // Deal with Bike Stations
                    try {
                         Button btnBike = (Button) findViewById(R.id.btnAdaptorStopMapBike);
                         if (btnBike != null) {
                              btnBike.setOnClickListener(clickStopBike);
                              // Cities without bike data show the nearby-shops button instead of
                              // the bike button.
                              if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
                                   btnBike.setText(Translation.translation(mLanguage, "附近自行\n車租借站", "Nearby\nBike"));
                              } else {
                                   btnBike.setVisibility(View.GONE);
                                   // show nearby shop
                                   Button btnLandmark = (Button) findViewById(R.id.btnAdaptorStopMapLandmark);
                                   if (btnLandmark != null) {
                                        btnLandmark.setVisibility(View.VISIBLE);
                                        btnLandmark.setText(Translation.translation(mLanguage, "附近\n商店資訊", "Nearby\nThings"));
                                        btnLandmark.setOnClickListener(clickNearbyAttraction);
                                        if (Config.bEnableNearbyAttraction(0) == false) {
                                             btnLandmark.setVisibility(View.GONE);
                                        }
                                   }
                              }
                         }
                    } catch (Exception e) {
                    }

                    // Deal with Street View
                    Button btnStreetView = (Button) findViewById(R.id.btnAdaptorStopMapStreetView);
                    btnStreetView.setOnClickListener(clickStopStreetView);
                    btnStreetView.setText(Translation.translation(mLanguage, "附近\n街景", "Street\nView"));
                    // Street view is shown only when the nearby feature at index 1 is enabled.
                    if (Config.bEnableNearbyAttraction(1) == false) {
                         btnStreetView.setVisibility(View.GONE);
                    }
               } catch (Exception e) {
                    e.printStackTrace();
               }
          } catch (Exception e) {
               e.printStackTrace();
          }
     }

     OnClickListener clickStopBike = new OnClickListener() {
          @Override
          public void onClick(View v) {
               String stopName = null;
               double latitude;
               double longitude;
               // Train stops carry their name in goBack and their position as "lat,lng" in
               // stopLocationId.
               if (mSelectedStopInfo.stopId.equals("TRAIN")) {
                    stopName = mSelectedStopInfo.goBack;
                    latitude = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[0]);
                    longitude = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[1]);
               } else {
                    stopName = mSelectedStopInfo.name();
                    latitude = mSelectedStopInfo.lat();
                    longitude = mSelectedStopInfo.log();
               }
               ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, stopName, latitude, longitude);
          }
     };

     OnClickListener clickNearShop = new OnClickListener() {
          public void onClick(View v) {
               showOneStopActivity(mSelectedStopInfo);
          }
     };

     OnClickListener clickStopStreetView = new OnClickListener() {
          public void onClick(View v) {
               try {
                    String stopName = null;
                    double latitude;
                    double longitude;
                    if (mSelectedStopInfo.stopId.equals("TRAIN")) {
                         stopName = mSelectedStopInfo.goBack;
                         latitude = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[0]);
                         longitude = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[1]);
                    } else {
                         stopName = mSelectedStopInfo.name();
                         latitude = mSelectedStopInfo.lat();
                         longitude = mSelectedStopInfo.log();
                    }
                    ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, latitude, longitude);
               } catch (Exception e1) {
               }
          }
     };

     OnMapClickListener clickOnMap = new OnMapClickListener() {
          public void onMapClick(LatLng point) {
               try {
                    // On train maps a tap closes the schedule panel; passing a null trip only
                    // stops the downloads and hides it.
                    if (mTrailType != null) {
                         startStopDownloadTrainStopArrivalTime(null, null, 0, null);
                         return;
                    }
                    hideClickStopPanel();
                    mSelectedStopInfo = null;
               } catch (Exception e) {
               }
          }
     };

     OnClickListener clickNearbyAttraction = new OnClickListener() {
          public void onClick(View v) {
               try {
                    // Nothing opens when no stop is selected.
                    if (mSelectedStopInfo == null) {
                         return;
                    }
                    String stopName;
                    double latitude;
                    double longitude;
                    if (mSelectedStopInfo.stopId.equals("TRAIN")) {
                         stopName = mSelectedStopInfo.goBack;
                         latitude = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[0]);
                         longitude = Double.parseDouble(mSelectedStopInfo.stopLocationId.split(",")[1]);
                    } else {
                         stopName = mSelectedStopInfo.name();
                         latitude = mSelectedStopInfo.lat();
                         longitude = mSelectedStopInfo.log();
                    }
                    Intent intent = new Intent(mContext, NearbyActivity.class);
                    intent.putExtra("lagitude", latitude);
                    intent.putExtra("logitude", longitude);
                    intent.putExtra("Title", stopName);
                    intent.putExtra("Language", mLanguage);
                    intent.putExtra("query", NearbyTypes.nearbySightKeyword);
                    // The nearby screen opens on its map only when NearbyTypes asks for it.
                    if (NearbyTypes.nearbySightShowOnMap) {
                         intent.putExtra("ShowOnMap", "1");
                    }
                    mContext.startActivity(intent);
               } catch (Exception e) {
               }
          }
     };

     OnClickListener clickStopMapStopSchedule = new OnClickListener() {
          public void onClick(View v) {
               OnStopSchedule stopSchedule = new OnStopSchedule(mActivity, mContext, mLanguage);
               stopSchedule.bShowMapButton = false;
               stopSchedule.viewStopSchedule(mSelectedStopInfo);
          }
     };

     public void showClickStopPanel(String stopSequenceNo, String stopName) {
          try {
               // Animate only if not shown yet
               boolean bShowAnimation = true;
               // The panel animates in only when it becomes visible, not when it is merely
               // updated.
               if (llClickStopPanel.getVisibility() == View.VISIBLE) {
                    bShowAnimation = false;
               }
               llClickStopPanel.setVisibility(View.VISIBLE);

               int topDistance = mLayoutMap.getMeasuredWidth();
               int bottomDistance = mLayoutMap.getMeasuredHeight();
               int width = llClickStopPanel.getLayoutParams().width;
               int height = llClickStopPanel.getLayoutParams().height;
               // A panel sized between 200 pixels and half the map width, and below 3/7 of its
               // height, is enlarged to those limits; on a 1080 by 1800 map a 300 by 300 panel
               // becomes 540 by 771.
               if (width > 200 && height > 200 && width < topDistance / 2 && height < bottomDistance * 3 / 7) {
                    llClickStopPanel.getLayoutParams().width = topDistance / 2;
                    llClickStopPanel.getLayoutParams().height = bottomDistance * 3 / 7;
               }
               if (bShowAnimation) {
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.zoomoutshort);
                    llClickStopPanel.startAnimation(animation);
               }
               tvClickStopNameHead.setText(stopSequenceNo);
               tvClickStopName.setText(stopName);
          } catch (Exception e1) {
          }
     }

     public void hideClickStopPanel() {
          try {
               if (llClickStopPanel != null) {
                    llClickStopPanel.setVisibility(View.GONE);
               }
          } catch (Exception e1) {
          }
     }

     /**
      * Replaces each entry's encoded strings with the decoded points of all its strings
      * concatenated; an entry without an encoded string returns the map as it is, leaving the rest
      * undecoded.
      */
     public static HashMap<String, ArrayList<LocationInfo>> decodeRouteShape(HashMap<String, ArrayList<LocationInfo>> path) {
          try {
               for (String key : path.keySet()) {
                    ArrayList<LocationInfo> locationList = path.get(key);
                    if (locationList.size() == 0) {
                         continue;
                    }
                    ArrayList<LocationInfo> newLocationList = new ArrayList<LocationInfo>();
                    for (int i = 0; i < locationList.size(); i++) {
                         String encodePoly = locationList.get(i).encodedLocation;
                         if (encodePoly == null) {
                              return path;
                         }
                         List<LatLng> locationLatlng = new ArrayList<LatLng>();
                         try {
                              locationLatlng = PolyUtil.decode(encodePoly);

                         } catch (Exception e) {
                         }
                         // simply the encoded Path by 10 meters
                         List<LatLng> decodedPath = PolyUtil.simplify(locationLatlng, 10);
                         ArrayList<LatLng> list = new ArrayList<LatLng>();
                         list.addAll(decodedPath);
                         // the data need to be formated, can use a parser here
                         for (int j = 0; j < list.size(); j++) {
                              newLocationList.add(new LocationInfo(list.get(j).latitude, list.get(j).longitude));
                         }
                    }
                    // An entry whose strings all decode to nothing keeps its original list.
                    if (newLocationList.size() > 0) {
                         path.put(key, newLocationList);
                    }
               }
          } catch (Exception e) {
          }
          return path;
     }


     /**
      * Looks up the other routes recorded for the first vehicle's plate and fills the
      * driven-routes list.
      */
     public class downloadDrivedRouteId extends AsyncTask<Void, Void, String> {
          HashSet<String> mRoutes;
          ArrayList<String> mDrivedRouteIdList = null;

          @Override
          protected void onPreExecute() {
          }

          @Override
          protected String doInBackground(Void... params) {
               try {
                    if (mBusLocationInfoList != null && mBusLocationInfoList.size() > 0) {
                         String plateNum = mBusLocationInfoList.get(0).plateNum;
                         if (plateNum != null) {
                              // escape quotes inside the SQL literal
                              plateNum = plateNum.replace("'", "''");
                         }
                         JSONObject result = BusDataGateway.getStatementJSON("<s> routeid from platenumrouteid where platenum='" + plateNum + "'");
                         JSONArray ja = result.getJSONArray("result");
                         mDrivedRouteIdList = new ArrayList<String>();
                         // Row 0 of the result is skipped; each later row gives one route id in
                         // the first value of its data array.
                         for (int i = 1; i < ja.length(); i++) {
                              String routeId = ja.getJSONObject(i).getJSONArray("data").getString(0);
                              mDrivedRouteIdList.add(routeId);
                         }
                    }
               } catch (Exception e) {
               }
               return "";
          }

          @Override
          protected void onPostExecute(String info) {
               try {
                    // An empty result hides the panel; the adapter is still set, so a later click
                    // cannot find a null list.
                    if (mDrivedRouteIdList == null || mDrivedRouteIdList.size() == 0) {
                         llPlateNumRouteList.setVisibility(View.GONE);
                    }
                    adaptor = new AdaptorPlateNumRouteList(mContext, mActivity, mDrivedRouteIdList);
                    lvPlateNumRouteList.setAdapter(adaptor);
                    lvPlateNumRouteList.setOnItemClickListener(clickDrivedRouteId);
               } catch (Exception e) {
               }
          }
     }

     boolean bShowTrainAlertIsSingleLine = true;

     /**
      * The train event bar shows a tap hint; with an alert it adds the first "^^"-separated part
      * and a details hint, or, when expanded, all parts on separate lines.
      */
     public void showTrainEvent() {
          TextView btnTrainEvent = (TextView) findViewById(R.id.btnMRTMapShowRoute);
          btnTrainEvent.setGravity(Gravity.CENTER);
          String eventDetail = Translation.translation(mLanguage, "點車次看更多詳細時刻表", "Click Train no for detailed schedule.");
          try {
               if (mTrainAlert != null && mTrainAlert.isEmpty() == false) {
                    if (bShowTrainAlertIsSingleLine) {
                         eventDetail = eventDetail + "\t" + mTrainAlert.split("\\^\\^")[0] + Translation.translation(mLanguage, "(點擊此看更多)", "(Details...)");
                    } else {
                         eventDetail = mTrainAlert.replace("^^", "\n");
                         btnTrainEvent.setGravity(Gravity.LEFT);
                    }
               }
          } catch (Exception e) {
          }
          btnTrainEvent.setText(eventDetail);
     }

     /**
      * Two panels, one per direction, that list upcoming trains at the selected station.
      */
     MainNearStop mainNearStop = null, mainNearStop1 = null;

     /**
      * Downloads the next trains in both directions for one station, then shows them in the two
      * panels.
      */
     public class downloadTrainScheduleTask extends AsyncTask<Void, Void, ArrayList<StopInfo>> {
          /**
           * A separate dialog from the activity's own, so this task closes only its own.
           */
          ProgressDialog barProgressDialog;
          String mStopId;
          ArrayList<StopInfo> siList0, siList1;

          public downloadTrainScheduleTask(String stopId) {
               mStopId = stopId;
          }

          @Override
          protected void onPreExecute() {
               barProgressDialog = ProgressDialog.show(BasicMapDemoActivity.this, null, null, true);
               barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
               barProgressDialog.setContentView(R.layout.progress_bar);
          }

          @Override
          protected ArrayList<StopInfo> doInBackground(Void... params) {
               try {
                    siList0 = new ArrayList<StopInfo>();
                    siList1 = new ArrayList<StopInfo>();
                    // Both lists are filled in place, direction 0 into siList0 and direction 1
                    // into siList1.
                    GetTRAInfo.getStationCurrentTimeTable(mLanguage, mTrailType, mStopId,
                            nMaxNextTrain, siList0, siList1);
                    return siList0;
               } catch (Exception e) {
               }
               return null;
          }

          @Override
          protected void onPostExecute(ArrayList<StopInfo> result) {
               try {
                    if (barProgressDialog != null && barProgressDialog.isShowing()) {
                         barProgressDialog.dismiss();
                    }
               } catch (Exception e) {
               }
               try {
                    startStopDownloadTrainStopArrivalTime(siList0, siList1, 1, mStopId);
               } catch (Exception e) {
               }
          }
     }


     /**
      * Returns null when the asset cannot be opened or decoded.
      */
     public Bitmap getBitmapFromAsset(Context context, String filePath) {
          AssetManager assetManager = context.getAssets();
          InputStream istr;
          Bitmap bitmap = null;
          try {
               istr = assetManager.open(filePath);
               bitmap = BitmapFactory.decodeStream(istr);
               istr.close();
          } catch (Exception e) {
          }
          return bitmap;
     }

     public boolean isSupportedShowStopSchedule() {
          String city = Config.cityId.get(0);
          // A "!city" entry excludes the city and "*" includes every city, for example with
          // "tpe,!khh" the city "tpe" is supported and "khh" is not.
          return bShowBusStop && Config.supportedStopScheduleOnMap.contains("!" + city) == false
                  && (Config.supportedStopScheduleOnMap.contains(city) || Config.supportedStopScheduleOnMap.equals("*"));
     }

     OnClickListener clickShowMyLocation = new OnClickListener() {
          public void onClick(View v) {
               // The camera moves and markers are rebuilt only when a position could be read.
               getMyLocation();
               if (myLocationInBusRoute != null) {
                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLng(myLocationInBusRoute));
                    showMarkerInfo(mMap);
               }
          }
     };

     // get my position
     public void getMyLocation() {
          try {
               GPSTracker gps = new GPSTracker(this, null);
               if (gps.canGetLocation()) {
                    double longitude = gps.getLongitude();
                    double latitude = gps.getLatitude();
                    myLocationInBusRoute = new LatLng(latitude, longitude);
               }
               gps.stopUsingGPS();
          } catch (Exception e1) {
          }
     }

     public void readFavoriteStop() {
          favoriteStop = FavoriteStop.readFavoriteStop();
     }

     /**
      * The button offers removal for a saved stop and adding for an unsaved one; without a
      * selected stop the exception is ignored and the text stays.
      */
     public void refreshFavoriteStopButtonText() {
          try {
               if (favoriteStop.containsKey(mSelectedStopInfo.stopId + ":" + mSelectedStopInfo.routeId)) {
                    btnAddFavoriteStop.setText(Translation.translation(mLanguage, "移除\n常用站牌", "Remove\nFavorite"));
                    btnAddFavoriteStop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favoriteempty48, 0, 0);
               } else {
                    btnAddFavoriteStop.setText(Translation.translation(mLanguage, "加入\n常用站牌", "Favorite\nStop"));
                    btnAddFavoriteStop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
               }
          } catch (Exception e) {
          }
     }

     int mNearestTrainStopIndex = -1;
     OnClickListener clickAddFavoriteStop = new OnClickListener() {
          public void onClick(View v) {
               try {

                    StopInfo s = mSelectedStopInfo;
                    // Removal updates both the in-memory map and the stored favourites, then
                    // redraws so that the marker symbol disappears.
                    if (favoriteStop.containsKey(s.stopId + ":" + s.routeId)) {  // Now Deleting
                         favoriteStop.remove(s.stopId + ":" + s.routeId);
                         FavoriteStop.remove(s.stopId + ":" + s.routeId);
                         refreshFavoriteStopButtonText();
                         showMarkerInfo(mMap);
                         String msg = Translation.translation(mLanguage, "常用站牌已移除", "Favorite stop removed");
                         ToastCompat.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                         return;
                    }
                    //asking if using default folder to store
                    SelectFavoriteStopFolder sFavorite = new SelectFavoriteStopFolder();
                    // Adding goes through a folder chooser; its dismiss listener reloads
                    // favourites and redraws.
                    sFavorite.showFavoriteStopFolder(mActivity, mContext, mLanguage, mSelectedStopInfo.stopId + ":" + mSelectedStopInfo.routeId, mSelectedStopInfo.stopLocationId, onAddFavoriteStopDismiss);
               } catch (Exception e) {
               }
          }
     };

     DialogInterface.OnDismissListener onAddFavoriteStopDismiss = new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialog) {
               try {
                    // The favourites are read again because the chooser stored them itself.
                    favoriteStop = FavoriteStop.readFavoriteStop();
                    refreshFavoriteStopButtonText();
                    showMarkerInfo(mMap);
               } catch (Exception e1) {
               }
          }
     };

     String mTrainAlert = "";
     OnClickListener clickShowTrainAlert = new OnClickListener() {
          public void onClick(View v) {
               TextView btnTrainEvent = (TextView) findViewById(R.id.btnMRTMapShowRoute);
               // Each tap switches between the one-line alert and the full multi-line text.
               bShowTrainAlertIsSingleLine = !bShowTrainAlertIsSingleLine;
               btnTrainEvent.setSingleLine(bShowTrainAlertIsSingleLine);
               showTrainEvent();
          }
     };

     /**
      * Finds the stop nearest stop 0 among the others and records its index; with fewer than two
      * stops it returns null.
      */
     public LatLng getNearestStopLocation() {
          double distance = 1E30;
          int index = -1;
          try {
               for (int i = 1; i < lag.length; i++) {
                    double newDist = GPSDistance.GetDistance(lag[0], log[0], lag[i], log[i]);
                    if (newDist < distance) {
                         index = i;
                         distance = newDist;
                    }
               }
               if (index != -1) {
                    mNearestTrainStopIndex = index;
                    return new LatLng(lag[index], log[index]);
               }
          } catch (Exception e) {
          }
          return null;
     }

     /**
      * Stops any running train panels, then shows new ones for the given trips; a null first trip
      * only hides the panel.
      */
     public void startStopDownloadTrainStopArrivalTime(ArrayList<StopInfo> trip0, ArrayList<StopInfo> trip1, int arrivalTimeType, String stopId) {
          try {
               LinearLayout llMRTMapShowRoute = (LinearLayout) findViewById(R.id.llMRTMapShowRoute);
               if (mainNearStop != null) {
                    llMRTMapShowRoute.setVisibility(View.GONE);
                    mainNearStop.stopDownloadNearStop();
                    Config.downloadEstimateTime.pauseDownload();
                    Config.downloadEstimateTime.clearDownloadQueue();
                    mainNearStop = null;
                    mainNearStop1.stopDownloadNearStop();
                    mainNearStop1 = null;
               }
               if (trip0 == null) {
                    return;
               }
               llMRTMapShowRoute.setVisibility(View.VISIBLE);
               final TextView btnTrainEvent = (TextView) findViewById(R.id.btnMRTMapShowRoute);
               btnTrainEvent.setSingleLine(true);
               btnTrainEvent.setOnClickListener(clickShowTrainAlert);
               bShowTrainAlertIsSingleLine = true;
               mTrainAlert = "";
               showTrainEvent();
               // The alert arrives later and updates the event bar through showTrainEvent.
               new downloadTrainAlertTask(stopId).execute();

               // New panels are created here, so the check below refers to them, not to the
               // stopped ones.
               showTrainStopArrivalTimePanel(arrivalTimeType, stopId);

               if (mainNearStop != null && trip0 != null && trip0.size() > 0) {
                    Config.downloadEstimateTime.clearDownloadQueue();
                    mainNearStop.resetNearStop(trip0);
                    mainNearStop.startDownloadNearStop(0, 0, null);
                    mainNearStop1.resetNearStop(trip1);
                    mainNearStop1.startDownloadNearStop(0, 0, null);
               }
          } catch (Exception e) {
          }
     }

     /**
      * Both panels share one container and header views and differ only in their list and their
      * direction, 0 or 1.
      */
     public void showTrainStopArrivalTimePanel(int arrivalTimeType, String stopId) {
          // Read the arrival time list of stops
          LinearLayout llMRTMapShowRoute = (LinearLayout) findViewById(R.id.llMRTMapShowRoute);
          ListView lvMRTMapRoute = (ListView) findViewById(R.id.lvMRTMapShowRoute);
          TextView tvStopAlert = (TextView) mActivity.findViewById(R.id.tvMainScreenNearStopStopNameTrain);
          TextView tvStopAlertHead = (TextView) mActivity.findViewById(R.id.tvMainScreenNearStopStopNameHeadTrain);
          // For the 1st trip
          mainNearStop = new MainNearStop(mContext, mActivity, mLanguage,
                  null, lvMRTMapRoute, llMRTMapShowRoute, tvStopAlert, tvStopAlertHead, null, null);
          mainNearStop.setTrainStopId(mTrailType, stopId, 0);
          mainNearStop.setSortingType(0);
          mainNearStop.setShowType(4);
          mainNearStop.setArrivalTimeType(arrivalTimeType);

          // For the 2nd trip
          ListView lvMRTMapRoute2 = (ListView) findViewById(R.id.lvMRTMapShowRoute2);
          mainNearStop1 = new MainNearStop(mContext, mActivity, mLanguage,
                  null, lvMRTMapRoute2, llMRTMapShowRoute, tvStopAlert, tvStopAlertHead, null, null);
          mainNearStop1.setTrainStopId(mTrailType, stopId, 1);
          mainNearStop1.setSortingType(0);
          mainNearStop1.setShowType(4);
          mainNearStop1.setArrivalTimeType(arrivalTimeType);
     }

     /**
      * Fetches the station alert text in the background and shows it in the event bar.
      */
     public class downloadTrainAlertTask extends AsyncTask<Void, Void, String> {
          String mStopId;

          public downloadTrainAlertTask(String stopId) {
               mStopId = stopId;
          }

          @Override
          protected String doInBackground(Void... params) {
               String train = "";
               try {
                    train = GetTRAInfo.getStationAlert(mStopId);
               } catch (Exception e) {
               }
               return train;
          }

          protected void onPostExecute(String train) {
               try {
                    mTrainAlert = train;
                    showTrainEvent();
               } catch (Exception e) {
               }
          }
     }

     /**
      * Finds the stop id by the exact stop name before "@" in the snippet; a name absent from
      * mStopName loads nothing.
      */
     public void showTrainStopSchedule(String snippet) {
          try {
               String ss[] = snippet.split("@");
               String stopName = ss[0];
               String stopId = "";
               for (int i = 0; i < mStopName.length; i++) {
                    if (mStopName[i].equals(stopName)) {
                         stopId = mStopIdList[i];
                         break;
                    }
               }
               if (stopId.isEmpty()) {
                    return;
               }
               new downloadTrainScheduleTask(stopId).execute();
          } catch (Exception e1) {
          }
     }

     public void showClickPlateNumTripHint() {
          try {
               // Counts the calls in recent mode slot 46 and shows the hint only on the third
               // call: the stored count goes 0, 1, 2, and the hint appears when it reads 2.
               String mode = RecentFilterNearStopHint.readRecentMode(46);
               int counter = mode == null ? 0 : Integer.parseInt(mode);
               RecentFilterNearStopHint.writeRecentMode("" + (counter + 1), 46);
               if (counter != 2) {
                    return;
               }

               String confirmText = Translation.translation(mLanguage, "點<font color=\"#ff0000\">車牌號碼</font>可看這輛公車的<font color=\"#ff0000\">全程各站到站時間預測</font>。",
                       "Click on the <font color=\"#ff0000\">number plate</font> to see the <font color=\"#ff0000\">full trip arrival prediction</font>.");
               AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
               LayoutInflater inflater = getLayoutInflater();
               builder.setCancelable(false);
               View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
               builder.setView(dialogView);
               TextView tvMsg = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
               tvMsg.setText(Html.fromHtml(confirmText));

               final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
               Button btnConfirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
               btnConfirm.setText(Translation.translation(mLanguage, "瞭解了", "OK"));
               btnConfirm.setTag(checkBox);
               checkBox.setChecked(true);
               // The checkbox is checked but hidden, so the user cannot choose not to see the
               // hint.
               checkBox.setVisibility(View.GONE);

               try {
                    // A hint picture, when configured, is shown in the dialog's web view.
                    if (Config.notificationHintPicture != null) {
                         String path = Config.getNotificationHintPicture("platenumtrip");
                         path = BusDataGateway.getNotificationHintPicPath(path, mLanguage);
                         if (path != null) {
                              LinearLayout llWebView = (LinearLayout) dialogView.findViewById(R.id.llConfirmDialogWebView);
                              llWebView.setVisibility(View.VISIBLE);
                              WebView wv = (WebView) dialogView.findViewById(R.id.wvConfirmDialog);
                              ShowDetailInfo.showWebView(wv, path);
                         }
                    }
               } catch (Exception e) {
               }

               btnConfirm.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                         // dialogHint is set by builder.show() at the end of this method, before
                         // the button can be pressed.
                         dialogHint.dismiss();
                    }
               });

               View customTitleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
               TextView tv = (TextView) customTitleView.findViewById(R.id.tvCustomDialogTitleMain);
               tv.setText(Translation.translation(mLanguage, "溫馨提示 - 點車牌看全程預測", "Hint - Click Plate No."));
               tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
               builder.setCustomTitle(customTitleView);

               dialogHint = builder.show();
          } catch (Exception e) {
          }
     }

     /**
      * Fetches the arrival estimate for a clicked stop, then opens the stop panel with that text.
      */
     private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String> {
          String mSnippet = "";

          @Override
          protected void onPreExecute() {
               barProgressDialog = ProgressDialog.show(mContext, null, null, true);
               barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
               barProgressDialog.setContentView(R.layout.progress_bar);
          }

          public DownloadHKRealtimeTask(String snippet) {
               mSnippet = snippet;
          }

          @Override
          protected String doInBackground(Void... params) {
               String info = "";
               try {
                    //Get arrival time from HK realtime arrival
                    String[] store = mSnippet.split(":");
                    final String routeId = store[0].replace("~~", ":");
                    // Field 5 of an arrival-time snippet is the stop id; train snippets have no
                    // such field, and the exception then yields an empty estimate.
                    String stopId = store[5];
                    StopInfo stopInfo = findStopInfoByStopId(routeId, stopId);
                    if (stopInfo == null) {
                         return "";
                    }
                    info = AdaptorBusStop.getEstimateTimeString(stopInfo, mLanguage, false);
               } catch (Exception e) {
               }
               return info;
          }

          @Override
          protected void onPostExecute(String info) {
               try {
                    if (barProgressDialog != null && barProgressDialog.isShowing()) {
                         barProgressDialog.dismiss();
                    }
               } catch (Exception e1) {
               }
               try {
                    // clickStop runs even when the estimate is empty; an empty string still shows
                    // the button, while only null hides it.
                    clickStop(mSnippet, info);
               } catch (Exception e) {
                    e.printStackTrace();
               }
          }
     }
}
