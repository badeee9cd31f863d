/*
 * Lists stop names, one TextView per row. setData copies the names into the adapter's own list, so
 * the rows match the caller's list only as of the last setData call. getView recycles rows through
 * a ViewHolder kept in the view tag.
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

import java.util.ArrayList;

public class AdaptorNearStopSearchStop extends BaseAdapter
{
    Activity activity;
    Context context;
    String mLanguage;
    public ArrayList<String> itemInfo;
    
    
    public AdaptorNearStopSearchStop(Activity activity, Context context, ArrayList<String> stopName) {
        // The list is created here rather than in setData, so that setData can clear and refill
        // the same list object.
        itemInfo = new ArrayList<String>();
        this.activity = activity;
        this.context = context;
        
        setData(stopName);
    }
    
    public void setData(ArrayList<String> stopName)
    {
        try {
            // Clearing first makes each call replace the rows instead of adding to them. If
            // stopName is null, the clear has already happened when the size call throws, so the
            // swallowed exception leaves the list empty.
            itemInfo.clear();
            for(int i=0; i<stopName.size(); i++)
                itemInfo.add(stopName.get(i));
        } catch (Exception e) {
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
        
        // 加速效能
        try 
        {
            // A new view gets its TextView cached in the tag; a recycled view reuses that holder
            // and skips the lookup.
            if (view == null)
            {
                view = inflater.inflate(R.layout.adaptor_nearstopsearchstoplist, null);
                holder = new ViewHolder();
                
                holder.mText = (TextView)view.findViewById(R.id.tvAdaptorNearStopSearchStopName);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
    
            holder.mText.setText(itemInfo.get(position));

        } 
        catch (Exception e){}

        return view;
    }
    
    private class ViewHolder
    {
        TextView mText;
    }
}
