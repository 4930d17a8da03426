/*
 * Supplies list rows for Kfl items. getView reuses a recycled row when one is given, or else
 * inflates the layout id passed to the constructor. It then shows the item's English-name field in
 * the title view. getItem reads the same list handed to ArrayAdapter and stored in the field.
 */
package com.torbetra.noticias.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetra.noticias.R;
import com.torbetra.noticias.model.Kfl;

import java.util.List;

public class KflAdapter extends ArrayAdapter<Kfl> {

    private final int layoutId;
    private List<Kfl> kflObjects;
    private Context context;

    public KflAdapter(Context context, int resource, List<Kfl> kflObjects) {
        super(context, resource, kflObjects);
        this.context = context;
        this.layoutId = resource;
        this.kflObjects = kflObjects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means no row is available for reuse, so a new one is inflated; a
        // reused row already holds the views looked up below.
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }

        TextView tv_title = convertView.findViewById(R.id.kfl_title);
        ImageView imageview = convertView.findViewById(R.id.kfl_icon);
        tv_title.setText(getItem(position).getEng_name());
        return convertView;
    }


}
