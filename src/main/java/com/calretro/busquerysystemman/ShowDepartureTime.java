/*
 * Shows a route's departure timetable for a chosen date in a two-column dialog, one list per
 * direction. showRouteSchedule stores the route, direction and date in fields, then starts
 * DownloadAllScheduleTask. That task fetches a JSON array in the background and, back on the UI
 * thread, rebuilds three maps keyed by direction: times, vehicle ids and an arrival-count mode.
 * prepareToShowArrivalTimeList checks the requested direction and either shows a "no schedule"
 * toast or builds the dialog. Picking a new date from the title button stores it and reruns the
 * same task, which dismisses the old dialog before showing the new one.
 */
package com.calretro.busquerysystemman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.BusQueryApi;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquerysystemman.adaptor.AdaptorStopScheduleChoiceFour;
import com.calretro.busquerysystemman.adaptor.ShowOneStopSchedule;
import com.calretro.busquerysystemman.recentinfo.RecentMode;
import com.calretro.busquerysystemman.recentinfo.RecentStyle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowDepartureTime {
    /**
     * Stays null in this code and is passed to both list adapters as their time zone argument.
     */
    Integer miTimeZone = null;

    Dialog dialogArrivalTimeList;
    Context mContext;
    Activity activity;
    /**
     * Route and direction set by showRouteSchedule; the direction only decides whether a dialog
     * opens and which title it gets, while both directions are always listed.
     */
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogDirection;
    String mLanguage;

    public ShowDepartureTime(Activity activity, Context mContext, String language){
        this.activity = activity;
        this.mContext = mContext;
        this.mLanguage = language;
    }

    /**
     * Expected as "yyyy-MM-dd": the title date button is shown only when this has exactly 10
     * characters, and setDatePicker reads it by fixed offsets.
     */
    String stopScheduleDate;

    public void showRouteSchedule(String routeid, String dir, String date) {
        this.stopScheduleDate = date;
        mStopScheduleDialogRouteId = routeid;
        mStopScheduleDialogDirection = dir;
        new DownloadAllScheduleTask().execute();
    }

    /**
     * All three maps are replaced on every successful download, so they only ever hold data for
     * the latest route and date.
     */
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, ArrayList<String>> mAllVehicleInfo = null;
    /**
     * Holds the "h" count as a string and only when it is above zero; its value is read as the
     * display mode in prepareToShowArrivalTimeList.
     */
    HashMap<String, String> mDirHasArrivalTime = null;
    ProgressDialog barProgressDialog;
    private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // An indeterminate progress dialog with a transparent window and a custom layout
            // covers the screen while the download runs.
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays "" if the download throws; an empty string then fails JSON parsing in
            // onPostExecute, and that failure is caught, so no dialog or toast appears.
            String result = "";
            try {
                String weekday = ShowOneStopSchedule.getWeekday(stopScheduleDate);
                // Route ids starting with "wil" use a separate downloader; all other routes build
                // a request string for the common query service.
                if (mStopScheduleDialogRouteId.startsWith("wil")){
                    result = new GetWillingtonBusData().downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
                }else{
                    // In testing mode "&testdb=1" is appended both to the service path and to the
                    // query.
                    String testParam = RecentMode.isTestingMode() ? "&testdb=1" : "";
                    String tk = ArrivalTimeDownloader.getTK();
                    // The date loses its dashes here, so "yyyy-MM-dd" becomes eight digits; the
                    // whole assembled string goes through BusQueryApi.dec before it is used as the
                    // request address.
                    String svr = BusQueryApi.dec(BusQueryApi.getSvr() + ArrivalTimeDownloader.getServicePath(testParam) +
                            "zz*getBusFrequency2" + ArrivalTimeDownloader.getPathSuffix("o") +
                            "?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId) +
                            "&weekday=" + weekday + "&date=" + stopScheduleDate.replace("-", "") + "&version=2.0"
                            + testParam + tk + "&specificversioninfo=1");
                    result = BusQueryApi.downloadHostMonsterInfo(svr);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissing is wrapped in a try because the dialog's window may already be gone
                // by the time the task finishes.
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            // Each array element is one direction: "d" is its key, "a" its times, "v" its vehicle
            // ids and "h" its arrival count; any of "a", "v" and "h" may be missing.
            if (result != null) {
                try {
                    mAllVehicleInfo = new HashMap<String , ArrayList<String>>();
                    mAllSchedule = new HashMap<String, ArrayList<String>>();
                    mDirHasArrivalTime = new HashMap<String, String>();
                    JSONArray jArray = new JSONArray(result);
                    JSONObject jO;
                    for (int i = 0; i < jArray.length(); i++) {
                        jO = jArray.getJSONObject(i);
                        // Direction keys are compared later as the strings "0" and "1", so the
                        // value is stored through toString.
                        String dir = jO.get("d").toString();
                        if (jO.has("a")) {
                            JSONArray jArrayArrivalTime = jO.getJSONArray("a");
                            ArrayList<String> schedule = new ArrayList<String>();
                            for (int j = 0; j < jArrayArrivalTime.length(); j++) {
                                schedule.add(jArrayArrivalTime.getString(j));
                            }
                            mAllSchedule.put(dir, schedule);
                        }
                        if (jO.has("v")){
                            JSONArray JArrayId = jO.getJSONArray("v");
                            ArrayList<String> ids = new ArrayList<String>();
                            for (int j = 0; j < JArrayId.length(); j++) {
                                // Keeps the part after the first underscore: "ab_12" and "ab_12_x"
                                // both give "12", while "ab" has no underscore and is kept whole.
                                String[] id = JArrayId.getString(j).split("_");
                                if (id.length >= 2) {
                                    ids.add(id[1]);
                                }else{
                                    ids.add(JArrayId.getString(j));
                                }
                            }
                            mAllVehicleInfo.put(dir, ids);
                        }
                        if (jO.has("h")){
                            int arrivals = jO.getInt("h");
                            // A count of zero or less stores nothing, so the mode lookup later
                            // returns null and the plain timetable title is used.
                            if (arrivals > 0){
                                mDirHasArrivalTime.put(dir, arrivals+"");
                            }
                        }
                    }
                    // Closes any dialog from an earlier download, such as after a date change, so
                    // only one timetable dialog is open at a time.
                    try {
                        if (dialogArrivalTimeList != null) {
                            dialogArrivalTimeList.dismiss();
                        }
                    }catch (Exception e){}
                    prepareToShowArrivalTimeList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Needs the maps from a finished download; if mAllSchedule is still null, the
     * NullPointerException is caught and nothing is shown.
     */
    public void prepareToShowArrivalTimeList(){
        try {
            ArrayList<String> tmpTimes = mAllSchedule.get(mStopScheduleDialogDirection);
            if (tmpTimes != null && tmpTimes.size() != 0){
                String mode = null;
                if (mDirHasArrivalTime != null){
                    mode = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                }
                // Mode is the "h" count as text: any value starting with "3" (for example "3" or
                // "35") gives the same toast as an empty timetable, and exactly "2" only changes
                // the dialog title.
                if (mode != null && mode.startsWith("3")){
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂發車時刻表", "No schedule found for the selection!"), Toast.LENGTH_LONG).show();
                }else{
                    if (mode != null && mode.equals("2")){
                        showArrivalTimeListView(Translation.translation(mLanguage ,"請選擇大約發車時間", "Select a near Departure Time"), mode);
                    }else{
                        showArrivalTimeListView(Translation.translation(mLanguage ,"預訂發車時刻表", "Scheduled Departure Timetable"), mode);
                    }
                }
            }else{
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂發車時刻表", "No schedule found for the selection!"), Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){
        }
    }

    /**
     * The mode argument is accepted but not read in this method; the title text carries the only
     * mode-dependent difference.
     */
    public void showArrivalTimeListView(String title, String mode) {
        try {
            AlertDialog.Builder builderTime = new AlertDialog.Builder(mContext);
            ListView lvStopSchedule;
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogviewtime = inflater.inflate(R.layout.activity_stopschedulearrival2column, null);
            builderTime.setView(dialogviewtime);

            // Direction "0" fills the first list and "1" the second, whichever direction was
            // requested; a missing key passes null lists to the adapter.
            ArrayList<String> times0 = mAllSchedule.get("0");
            ArrayList<String> ids0 = mAllVehicleInfo.get("0");
            AdaptorStopScheduleChoiceFour adapter0 = new AdaptorStopScheduleChoiceFour(null, activity, mContext, "0", times0, ids0, mLanguage, miTimeZone);
            lvStopSchedule = (ListView) dialogviewtime.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvStopSchedule.setAdapter(adapter0);

            ArrayList<String> times1 = mAllSchedule.get("1");
            ArrayList<String> ids1 = mAllVehicleInfo.get("1");
            AdaptorStopScheduleChoiceFour adapter1 = new AdaptorStopScheduleChoiceFour(null, activity, mContext, "1", times1, ids1, mLanguage, miTimeZone);
            ListView lv1 = (ListView) dialogviewtime.findViewById(R.id.lvStopScheduleArrivalTimeList2);
            lv1.setAdapter(adapter1);
            // The second list is made visible and the hint text hidden, so the layout shows two
            // columns instead of a hint.
            lv1.setVisibility(View.VISIBLE);
            ((TextView)dialogviewtime.findViewById(R.id.tvStopScheduleArrivalTimeHint)).setVisibility(View.GONE);

            LayoutInflater inflaterTitle = activity.getLayoutInflater();
            View dialogviewtitle = inflaterTitle.inflate(R.layout.custom_title_busschedule_2column, null);
            LinearLayout layout = (LinearLayout) dialogviewtitle.findViewById(R.id.layoutCustomDialogTitle);
            layout.setBackgroundColor(Config.getTitleColor(mContext));

            final TextView tvArrivalHead = (TextView) dialogviewtitle.findViewById(R.id.tvCustomTitle);
            tvArrivalHead.setText(title);

            // date
            try{
                btnDate = (Button) dialogviewtitle.findViewById(R.id.btnCustomTitleDate);
                // A date that is not exactly 10 characters hides the button, so no date picker can
                // be opened for it.
                if (stopScheduleDate != null && stopScheduleDate.length() == 10){
                    btnDate.setText(stopScheduleDate);
                    btnDate.setOnClickListener(clickPickDate);
                    RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnDate});
                }else{
                    btnDate.setVisibility(View.GONE);
                }
                Button btnDateT = (Button) dialogviewtitle.findViewById(R.id.btnCustomTitleDateTomorrow);
                Button btnDateM = (Button) dialogviewtitle.findViewById(R.id.btnCustomTitleDateMore);
                // The tomorrow and more buttons from the shared title layout are always hidden in
                // this dialog.
                btnDateT.setVisibility(View.GONE);
                btnDateM.setVisibility(View.GONE);
                // date END

                // lv sub title
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
                TextView tvTitle1 = (TextView) dialogviewtitle.findViewById(R.id.tvSubTitle1);
                TextView tvTitle2 = (TextView) dialogviewtitle.findViewById(R.id.tvSubTitle2);
                // The first column is labelled with the route destination and the second with its
                // departure, matching direction "0" and direction "1".
                if (routeInfo != null) {
                    String prefix = Translation.translation(mLanguage, "往 ", "To ");
                    tvTitle1.setText(prefix + routeInfo.destination);
                    tvTitle2.setText(prefix + routeInfo.departure);
                }
                // A direction with no "a" array in the response gets no subtitle.
                if (!mAllSchedule.containsKey("0")){
                    tvTitle1.setVisibility(View.GONE);
                }
                if (!mAllSchedule.containsKey("1")){
                    tvTitle2.setVisibility(View.GONE);
                }
            }catch(Exception e){
            }

            builderTime.setCustomTitle(dialogviewtitle);
            // Kept in the field so a later download can dismiss this dialog and the title click
            // can close it.
            dialogArrivalTimeList = builderTime.show();

            try {
                // Sizes the dialog to the full screen width and 80% of its height, for example
                // 1080 by 1536 on a 1080x1920 display.
                int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels*1.0);
                int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.8);
                dialogArrivalTimeList.getWindow().setLayout(width, height);
            }catch (Exception e){}

            // Tapping the title text closes the dialog.
            tvArrivalHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogArrivalTimeList.dismiss();
                }
            });
        }catch(Exception e){
        }
    }

    Button btnDate;

    /**
     * Runs when the user confirms a date: it updates the button and the stored date, then
     * downloads again for the same route and direction.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // DatePicker months are zero-based, so month index 2 and day 5 give "-03-05"; the
            // format pads both values to two digits.
            String date =  selectedYear + "-"+ String.format("%02d",(selectedMonth + 1)) + "-" + String.format("%02d",selectedDay);
            btnDate.setText(date);
            stopScheduleDate = date;
            new DownloadAllScheduleTask().execute();
        }
    };

    /**
     * Seeds the picker with the date currently shown on the button.
     */
    View.OnClickListener clickPickDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String currentDate = btnDate.getText().toString();
            setDatePicker(currentDate).show();
        }
    };

    /**
     * Reads a "yyyy-MM-dd" string by fixed offsets and subtracts one from the month for the
     * zero-based picker.
     */
    public DatePickerDialog setDatePicker(String initial){
        DatePickerDialog datePickerDialog;
        try {
            datePickerDialog = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener,
                    Integer.parseInt(initial.substring(0, 4)),
                    Integer.parseInt(initial.substring(5, 7)) - 1,
                    Integer.parseInt(initial.substring(8, 10)));
        }catch (Exception e){
            // A null, short or non-numeric initial string lands here, and the picker opens on
            // today's date.
            Calendar c = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener,
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        }
        return datePickerDialog;
    }

}
