/*
 * Builds one list row per entry in FavoriteStop.iconPool. Every row shows the same caption given
 * to the constructor, with that entry's drawable to the left of it. The constructor fills itemInfo
 * through setData, so the row count equals the pool length at that moment. getView pairs each row
 * position with the same pool index. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package com.calretro.busquerysystemman.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.recentinfo.FavoriteStop;

import java.util.ArrayList;

public class AdaptorIconList extends BaseAdapter
{
    Activity activity;
    
    String mLanguage;
    public ArrayList<String> itemInfo;
    
    int selectedIndex = 0;
    
    Context context;
    String mText;
    
    public AdaptorIconList(Activity activity, Context context, String text) {
        itemInfo = new ArrayList<String>();
        this.activity = activity;
        this.context = context;
        this.mText = text;
        
        setData();
    }
    
    public void setData()
    {
        try 
        {
            // This appends without clearing, so each extra call adds another pool-length run of
            // copies. If iconPool is null the loop throws, the exception is swallowed, and the
            // list is left as it was.
            for(int i=0; i<FavoriteStop.iconPool.length; i++)
            {
                itemInfo.add(mText);
            }
        } 
        catch (Exception e) {
        }
    }


    @Override
    public int getCount()
    {
        return itemInfo.size();
    }

    @Override
    public Object getItem(int position)
    {
        return itemInfo.get(position);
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
        Integer iconid;
        
        // 加速效能
        try 
        {
            // On first use the layout is inflated and its TextView is cached in the tag. Recycled
            // views reuse the cached holder and skip the findViewById lookup.
            if (view == null)
            {
                view = inflater.inflate(R.layout.adaptor_iconlist, null);
                holder = new ViewHolder();
                
                holder.mText = (TextView)view.findViewById(R.id.tvIconList);
                
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            
            holder.mText.setVisibility(View.VISIBLE);
            holder.mText.setText(itemInfo.get(position));


            iconid = FavoriteStop.iconPool[position];
            // The resource id goes in the left slot and zero in the other three, which clears any
            // top, right or bottom drawable the recycled view held.
            holder.mText.setCompoundDrawablesWithIntrinsicBounds(iconid, 0, 0, 0);
        } 
        catch (Exception e){}

        return view;
    }
    
    private class ViewHolder
    {
        TextView mText;
    }
}
