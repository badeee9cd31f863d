/*
 * Shows the placeName of each PlaceInfo in a list, one TextView per row, recycled through a
 * ViewHolder in the view tag. The adapter keeps the caller's list object itself, so adding to or
 * removing from that list changes getCount and getItem directly. getItem returns the whole
 * PlaceInfo, not the name that is displayed.
 */
package com.calretro.busquerysystemman.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquerysystemman.R;

import java.util.ArrayList;

public class AdaptorPlaceList extends BaseAdapter
{
    Activity activity;
    public ArrayList<PlaceInfo> placeInfoList;
    
    public AdaptorPlaceList(Activity activity, ArrayList<PlaceInfo> placeInfoList) {
        this.activity = activity;
        this.placeInfoList = placeInfoList;
    }

    @Override
    public int getCount()
    {
        // No null check is made here, so the list passed to the constructor must not be null.
        return placeInfoList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return placeInfoList.get(position);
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
        PlaceInfo placeInfo;
        ViewHolder holder;
        
        // 加速效能
        if (view == null)
        {
            view = inflater.inflate(R.layout.adaptor_placelist, null);
            holder = new ViewHolder();
            
            holder.mPlaceName = (TextView)view.findViewById(R.id.tvAdaptorPlaceListPlaceName);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        
        placeInfo = placeInfoList.get(position);
        // Only the name field is read, and it is set on every call so that recycled rows show the
        // current position.
        holder.mPlaceName.setText(placeInfo.placeName);

        return view;
    }
    
    private class ViewHolder
    {
        TextView mPlaceName;
    }
}
