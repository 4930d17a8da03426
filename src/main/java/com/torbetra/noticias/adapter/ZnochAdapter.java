/*
 * Builds ListView rows for Zena news items. A new row is inflated from the constructor's layout
 * id, and its four views are cached in a ViewHolder set as the tag. Each call then fills the
 * title, source, short post time and an optional Picasso-loaded picture from getItem(position).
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
import com.torbetra.noticias.model.Zena;
import com.torbetra.noticias.ts_util.ETHDateTime;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ZnochAdapter extends ArrayAdapter<Zena> {

    private final Context context;
    private final int resourceId;
    private final List<Zena> zenoch;


    public ZnochAdapter(Context context, int resource, List<Zena> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resourceId = resource;
        this.zenoch = objects;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // ViewHolder Pattern just like the one for a list view.
        ViewHolder holder;
        // Only a freshly inflated row needs view lookups; a recycled row gets its holder back from
        // the tag. Setting the tag before the last lookup still works because the tag refers to
        // the same holder object that is filled in afterwards.
        if (row == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resourceId, null);
            holder = new ViewHolder();
            holder.titleHolder = row.findViewById(R.id.zena_row_title);
            holder.picHolder = row.findViewById(R.id.zena_row_pic);
            holder.sourceHolder = row.findViewById(R.id.zena_row_source);
            row.setTag(holder);
            holder.postDateHolder = row.findViewById(R.id.zena_row_post_dt);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Zena zena = getItem(position);
        holder.titleHolder.setText(zena.getTitle());
        holder.sourceHolder.setText(zena.getSource());

        String postDate = ETHDateTime.getShortDateTime(zena.getPost_datetime());
        if(postDate != null){holder.postDateHolder.setText(postDate);}

        // Picture links longer than ten characters are loaded. For example, a length of 11 shows
        // the image view, while a length of 10 or less hides it with GONE so the row takes no
        // space for it.
        if (zena.getPic_link().length() > 10){
            holder.picHolder.setVisibility(View.VISIBLE);
            Picasso.with(context).load(zena.getPic_link())
                    .placeholder(R.drawable.placeholder)
                    .into(holder.picHolder);
        } else {
            holder.picHolder.setVisibility(View.GONE);
        }
        return row;
    }

    private class ViewHolder{
        TextView titleHolder;
        ImageView picHolder;
        TextView sourceHolder;
        TextView postDateHolder;
    }
}
