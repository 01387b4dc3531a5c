/*
 * Shows a list of style thumbnails in a RecyclerView, each row inflated from thumb_item with its
 * drawable loaded through Picasso and its style name as text. Tapping a row sends a message
 * through the handler given at construction, so whoever owns that handler learns the chosen style
 * index. The list is kept by reference, so the owner must notify the adapter after changing it for
 * rows to update.
 */
package com.beldalor.deepimagestyletransfer.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.helpers.ThumbnailItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ThumbnailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private int lastPosition = -1;
    private int tempLastPosition = -1;
    private List<ThumbnailItem> dataSet;
    Context context;
    Handler handler;
    private long lastClicked = -1;

    /**
     * Caches the image and title views found once per inflated row, so binding a recycled row does
     * not search the view tree again.
     */
    public static class ThumbnailsViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        private TextView styleName;

        public ThumbnailsViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.itemImage);
            styleName = itemView.findViewById(R.id.tvTitle);
        }
    }

    public ThumbnailsAdapter(List<ThumbnailItem> data, Handler handler, Context context) {
        this.dataSet = data;
        this.handler = handler;
        lastClicked = System.currentTimeMillis();
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int listPosition) {
        final ThumbnailItem item = dataSet.get(listPosition);
        final ThumbnailsViewHolder myViewHolder = (ThumbnailsViewHolder) holder;
        Picasso.with(context).load(item.getImageResId()).fit().centerInside().into(myViewHolder.thumbnail);
        myViewHolder.styleName.setText(item.getStyleName());
        myViewHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // tell the handler (what = 1) which style image was picked
                        Message message = handler.obtainMessage(1, item.styleIndex);
                        handler.sendMessage(message);
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }


    public void setLastPosition() {
        lastPosition = tempLastPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.thumb_item, parent, false);

        return new ThumbnailsViewHolder(itemView);
    }
}
