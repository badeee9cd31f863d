/*
 * Lists bus routes by name, starting from a list of route keys. setData keeps only the keys for
 * which ReadBusInfoDB.getRouteInfo returns a record. getView looks each key up again to read the
 * name it shows. getItem returns the key string, not the displayed name.
 */
package com.calretro.busquerysystemman.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystemman.R;

import java.util.ArrayList;

public class AdaptorPlateNumRouteList extends BaseAdapter
{
    Context mContext;
    Activity activity;
    public ArrayList<String> routeList;
    String mLanguage;
    
    public AdaptorPlateNumRouteList(Context context, Activity activity, ArrayList<String> routeList) {
        this.mContext = context;
        this.activity = activity;
        setData(routeList);
    }
    
    public void setData(ArrayList<String> routeList)
    {
        // A new list is built on each call, so setData replaces the rows rather than adding to
        // them. For example, keys ["a","b"] where only "a" has a record leave one row. A null
        // argument makes the loop throw; the exception is swallowed and the new list stays empty.
        this.routeList = new ArrayList<String>();
        try {
            for(String routeKey : routeList)
            {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeKey);
                if(routeInfo == null)
                    continue;
                this.routeList.add(routeKey);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getCount()
    {
        return routeList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return routeList.get(position);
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
        String routeInfoStr;
        
        // 加速效能
        if (view == null)
        {
            view = inflater.inflate(R.layout.adaptor_platenumroutelist, null);
            holder = new ViewHolder();
            
            holder.mRouteName = (TextView)view.findViewById(R.id.tvAdaptorRouteListRouteName);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeList.get(position));
        // The record is read again at draw time. If it is missing by then, the row shows an empty
        // string.
        routeInfoStr = (routeInfo == null) ? "" : routeInfo.name;
        
        // Passing the current typeface keeps its family and only applies bold.
        holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
        holder.mRouteName.setText(routeInfoStr);

        return view;
    }
    
    private class ViewHolder
    {
        TextView mRouteName;
    }
}
