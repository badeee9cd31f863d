/*
 * Builds a list adapter whose rows each hold up to three checkboxes, one per bus company or city,
 * and tracks the ids the user has unchecked as a set of filtered-out routes. The constructor seeds
 * that set from the stored recent filter list, then packs the selectable names three per row into
 * "@"-joined strings, padding the last row with "_". getView splits a row back into checkboxes.
 * The click listener and selectAll edit the shared set, which getFilterOutRoute copies out. The
 * name source is company names when the first Config city id is "hkb", and the Config city lists
 * otherwise.
 */
package com.calretro.busquerysystemman.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.recentinfo.RecentFilterOutRoute;

import java.util.ArrayList;
import java.util.HashSet;

public class AdaptorFilterBusRoute extends BaseAdapter
{
    Activity activity;
    ArrayList<String> item = new ArrayList<String>();
    
    /**
     * Holds ids (English company names or Config.cityId entries) of unchecked entries; a box is
     * checked exactly when its id is absent here.
     */
    HashSet<String> filterOutRoute = new HashSet<String>();
    String mLanguage;
    
    /**
     * Set once in the constructor and read by findCityId and selectAll to pick the same name
     * source.
     */
    boolean bHKBBus = false;
    
    public AdaptorFilterBusRoute(Activity activity, String language) {
        this.activity = activity;
        this.mLanguage = language;
        
        try {
            
            // An empty Config.cityId throws here; the catch below then leaves item empty, so the
            // list shows no rows.
            if(Config.cityId.get(0).equals("hkb"))
                bHKBBus = true;
            
            ArrayList<String> filterOut = RecentFilterOutRoute.readRecentFilterOutRoute();
            if(null != filterOut)
                filterOutRoute.addAll(filterOut);
            
            item = new ArrayList<String>();
            ArrayList<String> cityList;
            int bFound=0;
            int nStart;
            int nStep;
            
            if(bHKBBus)
            {
                nStart = 0;
                nStep = 1;
                // Any language string containing "en" in lower case selects English names.
                if(language.toLowerCase().contains("en"))
                    cityList = ReadBusInfoDB.getCompanyNameList("en");
                else
                    cityList = ReadBusInfoDB.getCompanyNameList("Zh_tw");
            }
            else
            {
                // Index 0 is skipped here, the same entry tested for "hkb"; selectAll also starts
                // at 1.
                nStart = 1;
                nStep = 1;
                if(language.toLowerCase().contains("en"))
                    cityList = Config.cityId;
                else
                    cityList = Config.cityName;
            }

            StringBuilder str = new StringBuilder();
            int cnt=0;
            for(int i=nStart; i<cityList.size(); i=i+nStep)
            {
                String cityName = cityList.get(i);
                // Names that resolve to no id take no slot, so they never shift later names
                // between rows.
                if(null == findCityId(cityName))
                    continue;
                
                // A row is flushed only when a fourth name arrives, so the final group is added
                // after the loop. Example with names A to E: "A@B@C" is added when D arrives, and
                // "D@E" is left in str.
                if(cnt == 3)
                {
                    item.add(str.toString());
                    str = new StringBuilder();
                    cnt = 0;
                }
                
                if(!str.toString().isEmpty())
                    str.append("@");
                
                str.append(cityName);
                
                bFound++;
                cnt++;
            }
            
            // With no resolvable names, no row is added and getCount returns 0.
            if(bFound>0)
            {
                // Padding with "_" makes every row split into exactly three parts, which getView
                // requires; "D@E" becomes "D@E@_".
                for(; cnt<3; cnt++)
                {
                    str.append("@");
                    str.append("_");
                }
                item.add(str.toString());
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount()
    {
        return item.size();
    }

    @Override
    public Object getItem(int position)
    {
        return item.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder;
        String strcityname;
        
        CheckBox[] mCityBox = new CheckBox[4];
        
        // 加速效能
        try 
        {
            // Recycled row views reuse the holder stored in their tag instead of looking up the
            // boxes again.
            if (view == null)
            {
                view = inflater.inflate(R.layout.adaptor_filterbusroute, null);
                holder = new ViewHolder();
                
                holder.mCb0 = (CheckBox)view.findViewById(R.id.cbAdaptorFilterBusRoute0);
                holder.mCb1 = (CheckBox)view.findViewById(R.id.cbAdaptorFilterBusRoute1);
                holder.mCb2 = (CheckBox)view.findViewById(R.id.cbAdaptorFilterBusRoute2);
                
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            
            strcityname = item.get(position);
            mCityBox[0] = holder.mCb0;
            mCityBox[1] = holder.mCb1;
            mCityBox[2] = holder.mCb2;
            
            String[] cityname = strcityname.split("@");
            // A row that does not split into three parts is returned unchanged.
            if(cityname.length != 3)
                return view;

            for(int i=0; i<cityname.length; i++)
            {
                // Each box is hidden first, so placeholders and unresolvable names stay hidden
                // even in a recycled view.
                mCityBox[i].setVisibility(View.GONE);
                // Stripping "_" turns the padding placeholder into an empty name.
                String name = cityname[i].replace("_", "");
                if(name.isEmpty())
                {
                    mCityBox[i].setText("");
                    continue;
                }
                
                String cityId = findCityId(name);
                if(null == cityId)
                    continue;

                mCityBox[i].setVisibility(View.VISIBLE);
                mCityBox[i].setChecked(!filterOutRoute.contains(cityId));
                mCityBox[i].setText(name);
                // The shared listener identifies the entry only by the box text, so the text must
                // be a name findCityId can resolve.
                mCityBox[i].setOnClickListener(clickCheckBox);
            }

        } 
        catch (Exception e){}

        return view;
    }
    /**
     * When onClick runs, the CheckBox has already toggled, so isChecked gives the new state:
     * unchecking adds the id to the set and checking removes it, and the set makes repeated clicks
     * harmless.
     */
    View.OnClickListener clickCheckBox = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            try {
                CheckBox cb = (CheckBox)v;
                String cityName = cb.getText().toString();
                String cityId = findCityId(cityName);
                if(null == cityId)
                    return;

                if(!cb.isChecked())
                    filterOutRoute.add(cityId);
                else
                    filterOutRoute.remove(cityId);
                
                
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Looks the name up in the English list, then the Chinese list, and returns the English or
     * Config.cityId entry at the same index. The lists must therefore be parallel: a match at
     * Config.cityName index 3 returns Config.cityId.get(3). Returns null when nothing matches or a
     * lookup throws.
     */
    public String findCityId(String cityName)
    {
        try {

            if(bHKBBus)
            {
                int idx = ReadBusInfoDB.getCompanyNameList("en").indexOf(cityName);
                if(idx < 0)
                    idx = ReadBusInfoDB.getCompanyNameList("zh_tw").indexOf(cityName);
                if(idx >= 0)
                    return (String) ReadBusInfoDB.getCompanyNameList("en").get(idx);
            }
            else
            {
                int idx = Config.cityId.indexOf(cityName);
                if(idx < 0)
                    idx = Config.cityName.indexOf(cityName);
                
                if(idx >= 0)
                    return Config.cityId.get(idx);
            }
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Returns a copy, so callers cannot change the adapter's set, and its order follows HashSet
     * iteration, which is unspecified.
     */
    public ArrayList<String> getFilterOutRoute()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(filterOutRoute);
        
        return list;
    }
    
    /**
     * true clears the set, so every box counts as checked; false fills it with every id, so none
     * does. Only the set changes here, and boxes show the new state when getView runs again.
     */
    public void selectAll(boolean bSelectAll)
    {
        try {
            if(bSelectAll)
            {
                filterOutRoute.clear();
            }
            else
            {
                filterOutRoute.clear();
                if(bHKBBus)
                {
                    for(int i=0; i<ReadBusInfoDB.getCompanyNameList("en").size(); i++)
                    {
                        String cityId = (String) ReadBusInfoDB.getCompanyNameList("en").get(i);
                        filterOutRoute.add(cityId);
                    }
                }
                else
                {
                    for(int i=1; i<Config.cityId.size(); i++)
                    {
                        String cityId = Config.cityId.get(i);
                        filterOutRoute.add(cityId);
                    }
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Caches the three row checkboxes in the view tag, so findViewById runs once per inflated row.
     */
    private class ViewHolder
    {
        CheckBox mCb0;
        CheckBox mCb1;
        CheckBox mCb2;
    }

    
}
