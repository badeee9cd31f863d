/*
 * Runs as a foreground Android service that keeps one notification per favourite stop showing the
 * minutes until the bus arrives. onCreate holds a wake lock, posts the ongoing header notification
 * with a cancel button, listens for the screen turning on and starts a repeating alarm broadcast.
 * Each onStartCommand goes through handleCommand, which reloads configuration, turns the saved
 * favourites into StopEvent entries with notification ids from 101 up, posts them and queues
 * estimate downloads. Two timers then post to Handlers: one ticks every second and refreshes until
 * the estimate download reports complete, the other refreshes every Config.RefreshTime seconds.
 * notificationMsg reposts a favourite when its minutes text differs from the copy cached in
 * lastRouteIdStopIdArrivalTime, and onDestroy undoes every registration.
 */
package com.calretro.busquerysystemman.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroup;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.DBResource;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.ShowDetailInfo;
import com.calretro.busquerysystemman.ShowEventAndMotcSourceType;
import com.calretro.busquerysystemman.Translation;
import com.calretro.busquerysystemman.recentinfo.FavoriteStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class FavoriteStopService extends Service
{

    /**
     * Action strings for the header's cancel button and the repeating alarm. setActionName
     * prefixes both with the package name in onCreate, and because they are static, the receivers,
     * the cancel PendingIntent and getAlarmPendingIntent all use the prefixed values.
     */
    public static String ACTION_CANCELFAVORITESTOP = "CANCELALLFAVORITE2";
    public static String ACTION_STARTFAVORITESTOPSERVICE = "STARTFAVORITESTOPSERVICE";
    /**
     * Request code of the alarm broadcast; getAlarmPendingIntent reuses it so that
     * cancelAlarmManager targets the alarm that setAlaramManager scheduled.
     */
    public static int ALARMINTENTID= 88555;
    /**
     * Id of the foreground header notification and request code of its cancel PendingIntent; it
     * lies outside the 101 to 110 range used for favourites.
     */
    public static final int ONGOING_NOTIFICATION_ID = 99998;
    /**
     * Seconds left until the next full refresh. cancelTimer, setupRefreshTimer and refreshHandler
     * reset it to Config.RefreshTime, and refreshMsgHandler counts it down once per second, never
     * below zero.
     */
    int refreshTimer;
    /**
     * When true, the next one-second tick refreshes even if the download is already complete, then
     * clears the flag; setupRefreshTimer and screen-on set it again so each of them gets one fresh
     * refresh.
     */
    boolean bFirstTime = true;
    /**
     * Holds the same StopInfo objects as stopEventList, in unsorted order; refresh and the
     * download queue work on this list, while notifications read the estimates through
     * stopEventList.
     */
    public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<StopInfo>();
    public String mLanguage = "Zh_tw";
    /**
     * First favourite notification id; favourites take consecutive ids from here, and the cancel
     * loops cover ids 101 to 110.
     */
    int startNotifyID = 101;
    PowerManager.WakeLock wakeLock = null;
    BroadcastReceiver receiver = null;
    NotificationActionReceiver[] receiverCancel = null;
    NotificationActionReceiver[] receiverAlarm = null;
    AlarmManager alarmManager = null;
    Timer timer1, timer2;
    /**
     * Last minutes text posted per notifyId_routeId_stopId key; notificationMsg compares against
     * it to skip reposting an unchanged notification.
     */
    HashMap<String, String> lastRouteIdStopIdArrivalTime = null;
    public ArrayList<StopEvent> stopEventList = new ArrayList<StopEvent>();
    /**
     * Ids of the favourite notifications currently posted, so that a rebuild can cancel ids no
     * favourite uses any more.
     */
    HashSet<Integer> notifyIDList = new HashSet<Integer>();

    /**
     * Rebuilds both lists from the saved favourites, giving each resolvable favourite the next id
     * from 101. For favourites A:R1 and B:R2 with both stops found, ids 101 and 102 are used, and
     * an id 103 posted earlier is then cancelled. Shares the service's lock with
     * sendNotifyListNotification, so sending cannot run while the lists are being rebuilt.
     */
    public synchronized void favoriteStopToStopEvent() {
        stopEventList.clear();
        notifyStopInfoList.clear();
        try {
            HashMap<String, String> stopIdRouteId = FavoriteStop.readFavoriteStop();

            // With no favourites left, the service stops itself and halts both timers instead of
            // keeping an empty list.
            if (stopIdRouteId.size() == 0) {
                System.out.println("No remaining stopIdRouteId ");
                stopSelf();
                cancelTimer();
                return;
            }
            //the key is stopId:routeId
            int i = startNotifyID;
            for (String key : stopIdRouteId.keySet()) {
                // Keys that don't split into exactly stopId and routeId are skipped, as are routes
                // with no stop list and stops not found on their route; a skipped key uses up no
                // id.
                String[] values = key.split(":");
                if (values.length != 2)
                    continue;

                ArrayList<StopInfo> stopInfoList1 = ReadStopInfo.getStopInfoByRouteId(values[1]);
                if (stopInfoList1 == null)
                    continue;
                StopInfo which = null;
                for (int j = 0; j < stopInfoList1.size(); j++) {
                    if (stopInfoList1.get(j).stopId.equals(values[0])) {
                        which = stopInfoList1.get(j);
                        break;
                    }
                }

                if (which != null) {
                    notifyStopInfoList.add(which); //this is only for downloading estimate time
                    stopEventList.add(new StopEvent(key, which, i));
                    i++;
                }
            }
            // the ids no favourite holds any more are cleared, and every favourite is shown again
            for (int id = i; id < startNotifyID + 10; id++) {
                // remove returns true only for ids that were posted, so an unposted id causes
                // neither a cancel nor a cache clear.
                if (notifyIDList.remove(id)) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
                    lastRouteIdStopIdArrivalTime.clear();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        try {
            // Orders favourites by route name descending, falling back to ascending route id when
            // either route can't be looked up. Ids were assigned before sorting, so only the
            // posting order changes.
            Collections.sort(stopEventList, new Comparator<StopEvent>() {
                @Override
                public int compare(StopEvent o1, StopEvent o2) {
                    RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(o1.routeId);
                    RouteInfo routeInfo2 = ReadBusInfoDB.getRouteInfo(o2.routeId);
                    if (routeInfo1 == null || routeInfo2 == null)
                        return o1.routeId.compareTo(o2.routeId);
                    return routeInfo2.name.compareTo(routeInfo1.name);
                }

            });
        }
        catch (Exception ex){}
    }

    /**
     * Walks stopEventList in its sorted order; notificationMsg decides for each favourite whether
     * anything is actually reposted.
     */
    public synchronized void sendNotifyListNotification()
    {
        for (StopEvent stopEvent : stopEventList)
        {
            System.out.println("Send notification: " + stopEvent.stopIdRouteId);
            notificationMsg(stopEvent.notifyID, stopEvent.routeId, stopEvent.stopInfo);
        }
    }

    /**
     * Plain start request; Android creates the service if needed, then onStartCommand runs
     * handleCommand.
     */
    static public void startService(Context context)
    {
        Intent intent = new Intent(context, FavoriteStopService.class);
        context.startService(intent);

    }

    public void onScreenOn()
    {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only ACTION_SCREEN_ON does anything: the empty first branch takes screen off
                    // and any other action.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || !(intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        System.out.println("Screen on favorite stop");
                        // Re-arming bFirstTime makes the next one-second tick refresh once more
                        // even if the estimates are already downloaded.
                        bFirstTime = true;
                        refresh();
                    }
                }
            };
            registerReceiver(receiver, filter);

        }
        catch (Exception ex)
        {

        }
    }


    /**
     * Must run before onCreate registers the receivers and builds the PendingIntents, since those
     * read these static fields.
     */
    public void setActionName()
    {
        try {
            ACTION_CANCELFAVORITESTOP = getPackageName() + ".CANCELALLFAVORITE2";
            ACTION_STARTFAVORITESTOPSERVICE = getPackageName() + ".STARTFAVORITESTOPSERVICE";
        }catch(Exception ex){}
    }

    @Override
    public void onCreate()
    {
        try {
            setActionName();
            PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; it is
            // held without a timeout until onDestroy releases it.
            wakeLock = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK,
                    this.getPackageName() + ":favoritestopservice");
            wakeLock.acquire();
        }catch (Exception ex){}
        super.onCreate();
        HMAC_SHA1.init();
        Config.enableAPI(false);

        // handleCommand repeats these same preparation steps; mLanguage must be set before the
        // translated header texts below are built.
        DBResource.readConfig(this.getApplicationContext(), false);
        mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
        String notifyMsg = DBResource.getAppName(this.getApplicationContext(), mLanguage);

        ShowEventAndMotcSourceType showEventAndMotcSourceType = new ShowEventAndMotcSourceType();
        showEventAndMotcSourceType.downloadConfigOnly(getApplicationContext(), mLanguage);

        // Created here because favoriteStopToStopEvent clears this map and notificationMsg reads
        // and writes it.
        if (lastRouteIdStopIdArrivalTime == null)
            lastRouteIdStopIdArrivalTime = new HashMap<String, String>();


        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = ServiceUtil.getNotification(getApplicationContext(), notificationManager, "公車何車來常用站牌", ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, System.currentTimeMillis() * 2);
        // Registered after setActionName so that they listen on the package-prefixed actions; both
        // are unregistered in onDestroy.
        receiverCancel = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_CANCELFAVORITESTOP});
        receiverAlarm = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_STARTFAVORITESTOPSERVICE});

        final RemoteViews contentView =  new RemoteViews(getPackageName(), R.layout.custom_notification_title);
        contentView.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "常用站牌到站時間","Favorite Stop Arrival Time"));
        contentView.setTextViewText(R.id.tvNotificationContent, notifyMsg);
        contentView.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "取消顯示","Stop showing"));
        contentView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.favorite48);
        notification.contentView = contentView;
        notification.flags = Notification.FLAG_HIGH_PRIORITY;

        Intent cancelIntent = new Intent(ACTION_CANCELFAVORITESTOP);
        cancelIntent.setAction(ACTION_CANCELFAVORITESTOP);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both the delete icon and the note text fire this cancel broadcast; FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ONGOING_NOTIFICATION_ID, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntent);
        contentView.setOnClickPendingIntent(R.id.tvNotificationNote, pendingIntent);
        contentView.setViewVisibility(R.id.imgBtnNotificationSound, View.GONE);

        // Puts the service in the foreground under the header notification; stopForeground(true)
        // in onDestroy removes it.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
        onScreenOn();

        // The alarm is set once per created instance; later onStartCommand calls don't reschedule
        // it.
        setAlaramManager();

    }

    /**
     * Resets the countdown and stops both timers, nulling them so that a later setupRefreshTimer
     * creates fresh ones, since a cancelled Timer cannot be scheduled again.
     */
    public void cancelTimer()
    {

        refreshTimer = Config.RefreshTime;
        try {
            if (timer1 != null) {
                timer1.cancel();
                timer1.purge();
            }
            if (timer2 != null)
            {
                timer2.cancel();
                timer2.purge();
            }
            timer1 = null;
            timer2 = null;

        } catch (Exception ex) {}
    }

    /**
     * Runs on the Timer thread and only posts a message, so the refresh work itself runs on the
     * Handler's thread; timerRefresh below works the same way.
     */
    public class timerUpdateMsg extends TimerTask {
        public void run()
        {
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }

    public class timerRefresh extends TimerTask {
        public void run()
        {
            refreshHandler.obtainMessage(1).sendToTarget();
        }
    }


    /**
     * Timers are created only when null, so repeated handleCommand calls keep a single pair. With
     * Config.RefreshTime at 30, timer1 refreshes at 30 s, 60 s and so on, while timer2 ticks every
     * second.
     */
    public void setupRefreshTimer()
    {

        bFirstTime = true;
        refreshTimer = Config.RefreshTime;
        if (timer1 == null) {
            timer1 = new Timer();
            timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
        }

        if (timer2 == null) {
            timer2 = new Timer();
            timer2.schedule(new timerUpdateMsg(), 1000, 1000);
        }
    }

    /**
     * The one-second tick counts refreshTimer down, then refreshes on every tick until the
     * estimate download reports complete, and once more after that if bFirstTime is set.
     */
    public Handler refreshMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (refreshTimer > 0)
                    refreshTimer--;
                // For these cities, completion is checked for the favourite stops themselves; for
                // all other cities, the global download state is used.
                if (CityGroup.isLOSGroupCity(Config.cityId.get(0))|| Config.cityId.get(0).equals("ptl") ||
                    Config.cityId.get(0).equals("sin") || CityGroup.isNYCGroupCity(Config.cityId.get(0))
                    || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
                    || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
                    || Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire")
                    || Config.cityId.get(0).equals("wil"))
                {
                    if (!Config.getDownloadComplete(notifyStopInfoList))
                        refresh();
                    else if (bFirstTime) {
                        refresh();
                        bFirstTime = false;
                    }
                }
                else if (!Config.getDownloadComplete())
                    refresh();
                else if (bFirstTime) {
                    refresh();
                    bFirstTime = false;
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Requests new arrival times for the favourite stops, queues them for download, then reposts
     * from the current estimates; with no favourite stops, nothing is requested or posted.
     */
    public void refresh()
    {
        if (notifyStopInfoList.size() > 0) {
            Util.refreshArrivalTime(notifyStopInfoList);
            addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
        }
        sendNotifyListNotification();
    }

    public void addRouteIdToDownloadEstimateTimeQueue(ArrayList<StopInfo> list)
    {
        try {
            // City "rom" queues by stop location and every other city by route id; an exception,
            // such as an empty city list, is ignored.
            if (Config.cityId.get(0).equals("rom"))
                Config.downloadEstimateTime.addStopLocationIdToQueue(list);
            else
                Config.downloadEstimateTime.addRouteIdToQueue(list);
        }
        catch(Exception ex){}
    }

    /**
     * Full refresh every Config.RefreshTime seconds; it also restarts the countdown that
     * refreshMsgHandler reads.
     */
    public Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            refresh();
            refreshTimer = Config.RefreshTime;
        }
    };

    /**
     * The database is reinitialised only when it is not loaded or is empty, and it must be ready
     * before favoriteStopToStopEvent looks up stop lists. Favourites are posted at once from
     * whatever estimates are cached, then downloads are queued and the timers started.
     */
    public void handleCommand() {

        try {
            System.out.println("handlecommand is called");

            HMAC_SHA1.init();
            Config.enableAPI(false);
            DBResource.readConfig(this.getApplicationContext(), false);
            mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());

            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0)
            {
                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }

            favoriteStopToStopEvent();
            sendNotifyListNotification();
            addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
            setupRefreshTimer();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand();
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Teardown releases what onCreate and handleCommand set up: wake lock, screen and action
        // receivers, alarm, timers, favourite notifications, then the foreground header.
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }catch(Exception ex){}
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverCancel);
            receiverCancel = null;
            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverAlarm);
            receiverAlarm = null;
        }
        catch(Exception ex){}
        cancelAlarmManager();
        cancelTimer();
        clearAllNotification();
        stopForeground(true);
        System.out.println("FavoriteStopServer Server is destroyed!!!");
        super.onDestroy();
    }


    /**
     * Whole minutes from t2 to t1; the cast after division truncates toward zero, so 90 s gives 1
     * and -90 s gives -1.
     */
    public static int timeDiff(java.util.Date t1, java.util.Date t2)
    {
        long diff = t1.getTime() - t2.getTime();
        // Use integer division to truncate
        return (int) (diff / (60 * 1000));
    }

    /**
     * Minutes from now until time1, given as HH:mm. Both dates use today's date and zero seconds,
     * so only hours and minutes count: at 23:50, a time1 of 00:10 gives -1420, then 20 after the
     * next-day wrap. A parse failure returns 9999, which notificationMsg treats as no value.
     */
    public int timeDiff(String time1)
    {
        int ret = 9999;
        java.util.Date now = new java.util.Date();
        try {
            String nowDate = String.format("%04d", now.getYear()+1900) + "/"
                    + String.format("%02d", now.getMonth()+1) + "/" + String.format("%02d", now.getDate());
            String nowTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());

            // The four-digit year is parsed against a yy pattern, but both dates are parsed the
            // same way, so the year has no effect on the difference.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

            java.util.Date d1 = dateFormat.parse(nowDate + " " + nowTime + ":00");
            java.util.Date d2 = dateFormat.parse(nowDate + " " +time1 + ":00");
            ret = timeDiff(d2, d1); //less than 0 if d2 is earlier than d1
            if (ret < 0)
                ret += 1440; //this is the estimate time is for next day
        }
        catch(Exception ex){}
        return ret;
    }

    /**
     * Posts or updates the notification for one favourite. It returns without posting when the
     * route is unknown or the minutes text is missing or unchanged.
     */
    public void notificationMsg(int notifyId, String favoriteRouteId, StopInfo favoriteStopInfo) {
        try {
            // Reloads configuration and the database when needed, because the route lookup below
            // depends on them.
            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0)
            {
                DBResource.readConfig(this.getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(favoriteRouteId);
            if (routeInfo == null) // Null residual error
                return;
            String routeName = Translation.translation(mLanguage, "常用站牌: ", "FavoriteStop: ") + routeInfo.name;

            String bottom= ShowDetailInfo.convertEstimateTime(favoriteStopInfo.estimateTime, favoriteStopInfo.routeId);
            int diffMinute = 0;
            // When estimateTime is -98 and a platform string exists, the title shows platform text
            // instead. For these route groups, it shows the first five characters of the first
            // "@@" piece and diffMinute stays 0; a piece shorter than five characters throws and
            // ends the call in the outer catch. Elsewhere, the whole string is shown and converted
            // to minutes.
            if ((DownloadEstimateTime.isSupportedGFTSCity(favoriteStopInfo.routeId)|| DownloadEstimateTime.isCTAGroupCity(favoriteStopInfo.routeId)
                    || DownloadEstimateTime.isOCTGroupCity(favoriteStopInfo.routeId))
                    && favoriteStopInfo.estimateTime == -98 && favoriteStopInfo.platform != null)
            {
                String[] values = favoriteStopInfo.platform.split("@@");
                bottom = values[0].substring(0,5);

            }
            else if (favoriteStopInfo.estimateTime == -98 && favoriteStopInfo.platform != null) {
                bottom = favoriteStopInfo.platform;
                diffMinute = timeDiff(favoriteStopInfo.platform);
            }
            String content = routeName + " " + ShowDetailInfo.getRouteDestinationFinal(favoriteStopInfo);
            String stopName = favoriteStopInfo.name();
            String newNotifyMessage = "";

            try {

                String stopTtitleMsg = null;
                int newDiff = diffMinute;
                // Positive estimates are seconds, so 150 gives 2 minutes. A -98 time string counts
                // only if its difference is between 1 and 9998. Anything else gives -1 and no
                // minutes text.
                if (favoriteStopInfo.estimateTime > 0)
                    newDiff = favoriteStopInfo.estimateTime / 60;
                else if (favoriteStopInfo.estimateTime == -98 && diffMinute > 0 && diffMinute != 9999)
                {
                    newDiff = diffMinute;
                }
                else
                {
                    newDiff = -1;
                }

                if (newDiff >= 0) {

                    if (mLanguage.toLowerCase().contains("en")) {
                        stopTtitleMsg = " arrives at " + favoriteStopInfo.name() + " " + newDiff + " minutes later";
                    }
                    else
                        stopTtitleMsg = newDiff + "分鐘後抵達" + favoriteStopInfo.name();
                }

                // Change detection per notification id, route and stop: a missing or equal text
                // returns early, so nothing is reposted. The new text is stored whether or not it
                // changed.
                boolean hasChanged = false;
                String lastRefreshedMsg = null;
                String keyName = notifyId + "_" + favoriteStopInfo.routeId + "_" + favoriteStopInfo.stopId;
                if (lastRouteIdStopIdArrivalTime != null)
                    lastRefreshedMsg = lastRouteIdStopIdArrivalTime.get(keyName);

                if (stopTtitleMsg != null &&
                        (lastRefreshedMsg == null || !lastRefreshedMsg.equals(stopTtitleMsg))) {
                    newNotifyMessage = (content + " : " + stopTtitleMsg);
                    hasChanged = true;
                }
                if (lastRouteIdStopIdArrivalTime != null && stopTtitleMsg != null)
                    lastRouteIdStopIdArrivalTime.put(keyName, stopTtitleMsg);
                if (!hasChanged)
                    return;
            }
            catch(Exception ex){}


            // Offsets the timestamp by 200 ms per id, so id 101 gets now plus 20200 ms and each
            // favourite has a different time even when posted in the same millisecond.
            long when = notifyId* 200 + System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The message is empty here only if the change check threw before building it; the
            // route line is used in that case.
            if (newNotifyMessage.isEmpty())
                newNotifyMessage = content;
            Notification notification = ServiceUtil.getNotification(getApplicationContext(), notificationManager, newNotifyMessage, notifyId, R.drawable.favorite48, when);
            final RemoteViews contentView;
            contentView = new RemoteViews(this.getPackageName(), R.layout.custom_notification_favoritestop);
            contentView.setTextViewText(R.id.tvNotificationTitle, bottom);
            // For city "hkb", the title holding the time text is hidden.
            if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
            {
                contentView.setViewVisibility(R.id.tvNotificationTitle, View.GONE);
            }
            contentView.setTextViewText(R.id.tvNotificationContent, content);
            contentView.setTextViewText(R.id.tvNotificationStopName, stopName);
            notification.contentView = contentView;

            Intent intent = ServiceUtil.getRouteStopIntent(getApplicationContext(), mLanguage,
                    favoriteRouteId, favoriteStopInfo.goBack,
                    favoriteStopInfo.stopId, favoriteStopInfo.stopLocationId,
                    "1");
            if (intent != null) {

                // Request code notifyId keeps each favourite's PendingIntent separate;
                // FLAG_UPDATE_CURRENT refreshes its extras on each repost.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(),
                        notifyId /* unique request code*/, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                notification.contentIntent = pendingIntent;
            }


            // FLAG_NO_CLEAR keeps the favourite through a clear-all; this service removes it
            // through cancel calls instead.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notificationManager.notify(notifyId, notification);
            // Recorded so that favoriteStopToStopEvent can cancel it once no favourite holds this
            // id.
            notifyIDList.add(notifyId);

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Cancels the fixed range 101 to 110 regardless of notifyIDList; each id has its own try, so
     * one failure doesn't stop the others.
     */
    public void clearAllNotification() {
        try {
            for (int i = startNotifyID; i < startNotifyID + 10; i++) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    ServiceUtil.getNotification(getApplicationContext(), notificationManager, "", i, R.drawable.ic_launcher, System.currentTimeMillis());
                    notificationManager.cancel(i);
                    System.out.println("Remove notifyID-favorite:" + i);
                } catch (Exception ex) {
                }
            }
        }catch (Exception ex) {}
    }

    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Built the same way for setting and for cancelling, so the intent cancelAlarmManager passes
     * matches the scheduled one by action and request code.
     */
    public PendingIntent getAlarmPendingIntent()
    {
        Intent intent = new Intent(ACTION_STARTFAVORITESTOPSERVICE);
        intent.setAction(ACTION_STARTFAVORITESTOPSERVICE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getBroadcast(this.getApplicationContext(),
                ALARMINTENTID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void setAlaramManager()
    {
        System.out.println("Start AlarmManager AlARMINTENTID:" + ALARMINTENTID);
        int intervalTime = 30 * 1000; //30 seconds, milliseconds

        PendingIntent pendingIntent = getAlarmPendingIntent();
        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        // RTC_WAKEUP wakes the device; the first broadcast fires right away, then roughly every 30
        // s.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),intervalTime, pendingIntent);

    }

    public void cancelAlarmManager()
    {
        if (alarmManager != null)
        {
            PendingIntent pendingIntent = getAlarmPendingIntent();
            alarmManager.cancel(pendingIntent);
            System.out.println("AlarmManager is canceled");
            alarmManager = null;
        }
    }

    /**
     * One favourite: its stopId:routeId key and the two parts split from it, its notification id,
     * and the StopInfo whose estimates are shown. A key that doesn't split into two parts leaves
     * every field at its default.
     */
    public class StopEvent
    {
        public String stopIdRouteId;
        public String stopId;
        public String routeId;
        public int notifyID;
        public StopInfo stopInfo;
        public StopEvent(String stopIdRouteId, StopInfo stopInfo, int notifyID)
        {
            String[] values = stopIdRouteId.split(":");
            if (values.length != 2)
                return;
            this.stopIdRouteId = stopIdRouteId;
            this.routeId = values[1];
            this.stopId = values[0];
            this.notifyID = notifyID;
            this.stopInfo = stopInfo;
        }
    }
}
