/*
 * Feeds the gallery grid; each tile shows a thumbnail and a checkbox bound to one GalleryItem.
 * selectedItemsCount mirrors how many items are checked. Compared with maxSelected, it decides
 * whether unchecked tiles can still be picked. Each tap updates the item and the count, then
 * redraws the whole grid so every checkbox's visibility follows the new count.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.midavel.android.R;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

class GalleryAdapter extends BaseAdapter {
    private final Context context;
    private final int maxSelected;
    private final LayoutInflater layoutInflater;
    private final Picasso picasso;

    /**
     * Must equal the number of items with isChecked set. add and the click listener keep the two
     * in step, so items should not be toggled from outside this class.
     */
    private int selectedItemsCount = 0;
    private final ArrayList<GalleryItem> items;

    public GalleryAdapter(Context context, int maxSelected) {
        this.items = new ArrayList<GalleryItem>();

        if (maxSelected < 1) {
            throw new IllegalArgumentException("maxSelected");
        }

        this.context = context;
        this.maxSelected = maxSelected;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.picasso = createPicasso();
    }

    private Picasso createPicasso() {
        // Only local files are loaded, so network downloads always fail
        final Downloader downloader = new Downloader() {
            @Override public Response load(Uri uri, int networkPolicy) throws IOException {
                throw new IOException();
            }

            @Override public void shutdown() {
                // do nothing
            }
        };

        // A separate Picasso instance is built for each adapter, so shutdown() stops only this
        // adapter's loader.
        return new Picasso.Builder(context)
                .downloader(downloader)
                .build();
    }

    public void add(GalleryItem item) {
        items.add(item);
        selectedItemsCount += item.isChecked ? 1 : 0;
        notifyDataSetChanged();
    }

    public Iterable<GalleryItem> getItems() {
        return items;
    }

    /**
     * Stops this adapter's own image loader; the gallery calls it when its view goes.
     */
    public void shutdown() {
        picasso.shutdown();
    }

    /**
     * True once the count reaches the limit. With maxSelected 3 and three items checked, it
     * returns true.
     */
    private boolean isSelectedMax() {
        return selectedItemsCount >= maxSelected;
    }

    @Override public int getCount() {
        return items.size();
    }

    @Override public GalleryItem getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.post_gallery_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        final GalleryItem item = items.get(position);
        final ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        // Converts 90 dp to pixels. At density 2.0 the tile is 180 by 180 pixels.
        int tileSize = (int) (90 * context.getResources().getDisplayMetrics().density);
        picasso.load(item.path)
                .resize(tileSize, tileSize)
                .centerCrop()
                .into(viewHolder.imageView);

        viewHolder.checkBox.setChecked(item.isChecked);
        // Once the limit is reached, unchecked tiles hide their checkbox so it cannot be tapped.
        // Checked tiles keep theirs visible so they can still be cleared.
        viewHolder.checkBox.setVisibility(isSelectedMax() && !item.isChecked ? View.INVISIBLE : View.VISIBLE);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A CheckBox toggles itself before its click listener runs, so only image taps
                // toggle here. They do so only below the limit, or when unchecking. Example: with
                // maxSelected 2 and two items checked, tapping an unchecked image changes nothing.
                if (view != viewHolder.checkBox && (!isSelectedMax() || viewHolder.checkBox.isChecked())) {
                    viewHolder.checkBox.toggle();
                }

                // The count moves only when the state really changed, so a blocked tap adds
                // nothing.
                boolean stateChanged = item.isChecked != viewHolder.checkBox.isChecked();
                item.isChecked = viewHolder.checkBox.isChecked();

                if (stateChanged) {
                    selectedItemsCount += item.isChecked ? 1 : -1;
                }

                // Redraws every tile, because crossing the limit changes checkbox visibility on
                // tiles other than this one.
                notifyDataSetChanged();

            }
        };

        // Listeners are rebuilt on every bind because recycled views are reused for other
        // positions. A stale listener would act on the old item.
        viewHolder.checkBox.setOnClickListener(onClickListener);
        viewHolder.imageView.setOnClickListener(onClickListener);
        viewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(item.path), "image/*");
                context.startActivity(intent);

                // Returning true consumes the long press, so no click toggle follows it.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Caches the tile's child views in the view's tag, so recycled tiles skip the lookups.
     */
    static class ViewHolder {
        public final ImageView imageView;
        public final CheckBox checkBox;

        public ViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(R.id.imageView);
            checkBox = (CheckBox) rootView.findViewById(R.id.checkBox);
        }
    }
}
