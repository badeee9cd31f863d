/*
 * Lists the entries counted by RecentFontSize.getNType, each with a demo image and a translated
 * caption. One row is selected and gets a highlighted background plus a button. On the custom
 * entry's row that button opens SetCustomColor; on any other selected row it previews. Rows for
 * types that the first configured city does not support are hidden. RecentFontSize index values
 * map to rows by dividing by three, both for the starting selection and for the custom row.
 */
package com.calretro.busquerysystemman.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemman.Config;
import com.calretro.busquerysystemman.R;
import com.calretro.busquerysystemman.SetCustomColor;
import com.calretro.busquerysystemman.Translation;
import com.calretro.busquerysystemman.recentinfo.RecentFontSize;

import java.util.ArrayList;

public class AdaptorRouteDemo2 extends BaseAdapter
{
    Activity activity;
    
    String mLanguage;
    public ArrayList<String> itemInfo;
    
    /**
     * This is a row index, not a RecentFontSize index. setIndex only stores it, and rows pick it
     * up the next time getView draws them.
     */
    int selectedIndex = 0;
    
    Context context;
    
    public AdaptorRouteDemo2(Activity activity, Context context, String mLanguage) {
        itemInfo = new ArrayList<String>();
        this.activity = activity;
        this.context = context;
        this.mLanguage = mLanguage;
        // Integer division groups three indices per row: a font index of 7 selects row 2, and
        // indices 0 to 2 select row 0.
        selectedIndex = RecentFontSize.getFontIndex() / 3;
        
        setData();
    }
    
    public void setData()
    {
        try 
        {
            int nType = RecentFontSize.getNType();
            // The items are just the row numbers as strings, "0" to nType-1. They are appended
            // without clearing, so a second call adds a second run.
            for(int i=0; i<nType; i++)
                itemInfo.add(""+i);
            
        } 
        catch (Exception e) {
        }
    }
    
    public void setIndex(int index)
    {
        this.selectedIndex = index;
    }
    
    public int getIndex()
    {
        return this.selectedIndex;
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
        Integer demoPhoto;
        
        // 加速效能
        try 
        {
            if (view == null)
            {
                view = inflater.inflate(R.layout.adaptor_routedemo, null);
                holder = new ViewHolder();
                
                holder.mImage = (ImageView)view.findViewById(R.id.ivRouteDemo);
                holder.mText = (TextView)view.findViewById(R.id.tvRouteDemo); 
                holder.mLayoutImage = (LinearLayout)view.findViewById(R.id.llParentRouteDemo);
                holder.mButton = (Button)view.findViewById(R.id.btnRouteDemoSetColor);
                
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            
            holder.mText.setVisibility(View.VISIBLE);
            holder.mImage.setVisibility(View.VISIBLE); 
            
            demoPhoto = RecentFontSize.getDemoPhoto2(mLanguage, position);
            try
            {
                // Captions come in pairs, so row 2 passes demoText[4] and demoText[5] with the
                // language to Translation.translation. A failure here is swallowed, so the image
                // and selection styling still run.
                holder.mText.setText(Translation.translation(this.mLanguage, RecentFontSize.demoText[position*2],
                        RecentFontSize.demoText[position*2+1]));
                // The text colour is reset on each draw because views are recycled; the selected
                // branch below overrides it.
                holder.mText.setTextColor(Color.parseColor("#000000"));
            }
            catch (Exception e) {}
            
            Drawable drawable = activity.getResources().getDrawable(demoPhoto);
            holder.mImage.setImageDrawable(drawable);
            
            if(position == selectedIndex)
            {
                holder.mLayoutImage.setBackgroundColor(Color.parseColor("#0000aa"));
                holder.mText.setTextColor(Color.parseColor("#ffffff"));
            }
            else
            {
                holder.mLayoutImage.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            
            // Only the first city id is checked. With no city ids, the row's visibility is left as
            // it was.
            if(null != Config.cityId && Config.cityId.size()>0)
            {
                // 如果該vgroup不含該type 則隱藏
                if(!RecentFontSize.isSupportedCity(Config.cityId.get(0), position))
                    holder.mLayoutImage.setVisibility(View.GONE);
                else
                    holder.mLayoutImage.setVisibility(View.VISIBLE);
            }
            
            // 處理自訂的按鈕
            if(position == RecentFontSize.customIndex/3 && selectedIndex==RecentFontSize.customIndex/3)
            {
                // The custom row's button opens colour setup. Other selected rows get a preview
                // button, and unselected rows hide the button.
                holder.mButton.setVisibility(View.VISIBLE);
                holder.mButton.setOnClickListener(clickSetColor);
                holder.mButton.setText(Translation.translation(this.mLanguage, "設定", "Set"));
            }
            else
            {
                if(selectedIndex == position)
                {
                    holder.mButton.setVisibility(View.VISIBLE);
                    holder.mButton.setOnClickListener(clickPreview);
                    holder.mButton.setText(Translation.translation(this.mLanguage, "預覽", "Preview"));
                }
                else
                    holder.mButton.setVisibility(View.GONE);
            }
                
                
        } 
        catch (Exception e){}

        return view;
    }
    
    private class ViewHolder
    {
        ImageView mImage;
        TextView mText;
        LinearLayout mLayoutImage;
        Button mButton;
    }
    
    /**
     * One listener instance is shared by every row that shows the set button. It passes null for
     * the last two arguments of setCustomColor.
     */
    View.OnClickListener clickSetColor = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            SetCustomColor setCustomColor = new SetCustomColor();
            setCustomColor.setCustomColor(activity, context, mLanguage, null, null);
        }
    };
    
    /**
     * This listener is shared by whichever row shows the preview button, and previews with the
     * stored context and language.
     */
    View.OnClickListener clickPreview = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            SetCustomColor.previewCustomColor(context, mLanguage);
        }
    };
}
