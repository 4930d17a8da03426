/*
 * Feeds drawer menu rows from a string array. Each row is inflated once from
 * main_drawer_list_item, and its text view is cached in a ViewHolder stored as the row's tag.
 * Recycled rows only have their text replaced.
 */
package com.torbetra.noticias.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbetra.noticias.R;

public class MainDrawerListAdapter extends ArrayAdapter<String> {
    private final String[] data;
    private final Context context;

    public MainDrawerListAdapter(Context context, String[] data) {
        // Resource id 0 is passed because getView inflates its own layout and never relies on
        // ArrayAdapter's default row.
        super(context, 0, data);
        this.data = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // ViewHolder Pattern just like the one for a list view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A row passed back for reuse already carries its holder in the tag, so findViewById runs
        // only when the row is first inflated.
        if (row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.main_drawer_list_item, parent, false);
            holder.nameHolder = row.findViewById(R.id.mdl_item_name);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        holder.nameHolder.setText(getItem(position));
        return row;
    }

    private static class ViewHolder{
        TextView nameHolder;
    }
}
