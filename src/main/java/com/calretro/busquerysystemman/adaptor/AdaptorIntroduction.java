/*
 * Shows a list of text lines, styling each by the first marker tag it contains and then removing
 * the markers before display. Markers are tested in the fixed order [B], [R], [X], [H], [W], [O].
 * A line with no marker gets blue 14dip text. setIsCopyRight raises every row to 20dip while
 * keeping the marker colour. The adapter keeps the caller's list object itself, so later edits to
 * that list change getCount and getItem directly.
 */
package com.calretro.busquerysystemman.adaptor;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemman.R;

import java.util.ArrayList;

public class AdaptorIntroduction extends BaseAdapter
{
    Activity activity;
    public ArrayList<String> text;
    /**
     * When true, getView sets 20dip after the marker styling, so this size overrides the size
     * chosen for every marker.
     */
    boolean bIsCopyRight=false;
    
    public AdaptorIntroduction(Activity activity, ArrayList<String> text) {
        this.activity = activity;
        this.text = text;
    }
    
    public void setIsCopyRight(boolean bIsCopyRight)
    {
        this.bIsCopyRight = bIsCopyRight;
    }

    @Override
    public int getCount()
    {
        return text.size();
    }

    @Override
    public Object getItem(int position)
    {
        return text.get(position);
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
        final String[] text_info = new String[1];
        
        // 加速效能
        if (view == null)
        {
            view = inflater.inflate(R.layout.adaptor_introduction, null);
            holder = new ViewHolder();
            holder.mText = (TextView)view.findViewById(R.id.tvAdaptorIntroductionMainText);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }


        text_info[0] = text.get(position);
        // Every branch sets both colour and size, because a recycled view keeps whatever style the
        // previous row left on it. Test order decides ties: "[R]Title[B]" matches [B] first and
        // gets red 14dip.
        if(text_info[0].contains("[B]"))
        {
            holder.mText.setTextColor(Color.RED);
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        else if(text_info[0].contains("[R]"))
        {
            holder.mText.setTextColor(Color.parseColor("#8a2be2"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        }
        else if(text_info[0].contains("[X]"))
        {
            holder.mText.setTextColor(Color.parseColor("#439639"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }
        else if(text_info[0].contains("[H]"))
        {
            holder.mText.setTextColor(Color.parseColor("#8b0f04"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }
        else if(text_info[0].contains("[W]"))
        {
            holder.mText.setTextColor(Color.parseColor("#ffffff"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        else if(text_info[0].contains("[O]"))
        {
            holder.mText.setTextColor(Color.parseColor("#ffffff"));
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        else
        {
            holder.mText.setTextColor(Color.BLUE);
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        
        // This runs after the marker branch, so only the size changes here and the marker colour
        // stays.
        if(bIsCopyRight)
            holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        // All six markers are removed wherever they appear, not only the one that chose the style.
        // For example, "[H]Note[W]" is shown as "Note".
        text_info[0] = text_info[0].replace("[R]", "").replace("[B]", "").replace("[H]", "").replace("[X]", "").replace("[W]", "").replace("[O]", "");
        holder.mText.setText(text_info[0]);

        return view;
    }
    
    private class ViewHolder
    {
        TextView mText;
    }
}
