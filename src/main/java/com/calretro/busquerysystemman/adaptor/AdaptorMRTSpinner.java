/*
 * Spinner adapter that draws each entry, both closed and in the dropdown, as white text on a
 * background colour taken from the colour list at the same position.
 */
package com.calretro.busquerysystemman.adaptor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemman.R;

import java.util.ArrayList;

public class AdaptorMRTSpinner extends ArrayAdapter<String> 
{
    private Context context;
    private ArrayList<String> objects;
    /**
     * Colour strings for Color.parseColor, parallel to objects; each position needs an entry, or
     * get throws.
     */
    private ArrayList<String> color;

    public AdaptorMRTSpinner(Context context, int textViewResourceId, ArrayList<String> objects,ArrayList<String> color) 
    {
        super(context, textViewResourceId, objects);

        this.objects = objects;
        this.context = context;
        this.color = color;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new layout on every call and ignores convertView. A colour string that parseColor
     * cannot read throws IllegalArgumentException.
     */
    public View getCustomView(int position, View convertView,ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.adaptor_mrtlinelist, parent, false);
        
        LinearLayout mainLayout = (LinearLayout)mySpinner.findViewById(R.id.llAdaptorStopScheduleChoiceOne);
        mainLayout.setBackgroundColor(Color.parseColor(color.get(position)));


        TextView main_text = (TextView) mySpinner.findViewById(R.id.tvAdaptorStopScheduleChoiceOne);
        main_text.setText(objects.get(position));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning pixels, so
        // the size is not scaled a second time.
        main_text.setTextSize(0, context.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
        main_text.setBackgroundColor(Color.parseColor(color.get(position)));
        main_text.setTextColor(Color.parseColor("#ffffff"));

        return mySpinner;
    }
}
