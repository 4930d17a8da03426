/*
 * Binds a list of Metatf news items to RecyclerView cards. onCreateViewHolder inflates the
 * constructor's layout id, and the holder caches its views and gives the title a font loaded from
 * assets. onBindViewHolder then fills the title, source name, short publish time and optional
 * picture, and a tap on the card opens MetatfWebView with the item as a serializable extra.
 * setMetatfochList only swaps the list reference and sends no notify call to the RecyclerView.
 */
package com.torbetra.noticias.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetra.noticias.R;
import com.torbetra.noticias.activity.MetatfWebView;
import com.torbetra.noticias.model.Metatf;
import com.torbetra.noticias.ts_util.Consts;
import com.torbetra.noticias.ts_util.ETHDateTime;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MetatfochAdapter extends RecyclerView.Adapter<MetatfochAdapter.MatatfochVH>{
    private int layoutId;
    private final Context context;
    private List<Metatf> metatfochList;

    public MetatfochAdapter(List<Metatf> metatfochList, int layoutId, Context context) {
        this.metatfochList = metatfochList;
        this.layoutId = layoutId;
        this.context = context;
    }

    @Override
    public MatatfochVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new MatatfochVH(itemView);
    }

    @Override
    public void onBindViewHolder(MatatfochVH holder, int position) {
        final Metatf metatf = metatfochList.get(position);
        holder.title.setText(metatf.getTitle());
        // The second entry of the names array is used as the source label, so the array must hold
        // at least two elements.
        holder.source.setText(metatf.getMnch_names()[1]);
        String stringShortDateTime = ETHDateTime.getStringShortDateTime(metatf.getPub_datetime());
        // Only a non-null formatted time is written; otherwise the view keeps its current text.
        if(stringShortDateTime != null){holder.pubTimeElaps.setText(stringShortDateTime);}
        // Links of ten characters or fewer count as no picture. For example, a 10-character value
        // hides the view with GONE so it takes no space, while an 11-character link is loaded by
        // Picasso with the placeholder shown until it arrives.
        if(metatf.getImg_link() == null || metatf.getImg_link().length() <= 10){
            holder.img.setVisibility(View.GONE);
        } else {
            // Visibility is set on every bind because a recycled holder may have been hidden for
            // an earlier item.
            holder.img.setVisibility(View.VISIBLE);
            Picasso.with(context).load(metatf.getImg_link())
                    .placeholder(R.drawable.placeholder)
                    .into(holder.img);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Bundle bundle = new Bundle();
                // The final local captured by the listener makes each card open its own item, not
                // whatever the holder shows later.
                bundle.putSerializable("metatf", metatf);
                Intent intent = new Intent(context, MetatfWebView.class);
                intent.putExtras(bundle);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return metatfochList.size();
    }

    public void setMetatfochList(List<Metatf> metatfochList) {
        this.metatfochList = metatfochList;
    }

    class MatatfochVH extends RecyclerView.ViewHolder{
        TextView title;
        TextView source;
        TextView pubTimeElaps;
        ImageView img;
        CardView container;

        MatatfochVH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.zena_row_title);
            // The typeface is created from the asset once per holder, not on every bind.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), Consts.ABYS_FONT);
            title.setTypeface(tf);
            title.setEllipsize(TextUtils.TruncateAt.END);
            source = itemView.findViewById(R.id.zena_row_source);
            pubTimeElaps = itemView.findViewById(R.id.zena_row_post_dt);
            img = itemView.findViewById(R.id.zena_row_pic);
            container = itemView.findViewById(R.id.cardView);
        }

    }
}
