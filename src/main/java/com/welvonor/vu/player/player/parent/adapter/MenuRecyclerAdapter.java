/*
 * Backs the home menu with a list of HomeMenuModel entries and supplies pieces the two home
 * content adapters reuse. ItemHolder looks up the image, name and mark views once per inflated
 * row. bindCallback turns focus and click into one three-argument callback. Every adapter shown
 * replaces its list through setItems with a full redraw and counts a null list as empty.
 */
package com.welvonor.vu.player.player.parent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvonor.vu.player.player.R;

import common.HomeMenuModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Home menu row: icon and name of each entry.
 */
public class MenuRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.ItemHolder> {

    private final Context context;
    private List<HomeMenuModel> items;
    private final Function3<HomeMenuModel, Integer, Boolean, Unit> callback;

    public MenuRecyclerAdapter(Context context, List<HomeMenuModel> items, Function3<HomeMenuModel, Integer, Boolean, Unit> callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    public void setItems(List<HomeMenuModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_home_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        HomeMenuModel item = items.get(position);
        // The icon is a drawable resource id rather than a URL, so no image loader is needed here.
        holder.image.setImageResource(item.getIcon());
        holder.name.setText(item.getName());
        bindCallback(holder.itemView, item, position, callback);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Shared by the home adapters: the item view takes focus, gaining it reports the item with
     * pressed false, and a click reports it with pressed true.
     */
    public static <T> void bindCallback(View itemView, T item, int position, Function3<T, Integer, Boolean, Unit> callback) {
        // Makes the row focusable so focus can move onto it without touch, which is what fires the
        // focus report.
        itemView.setFocusable(true);
        itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Only gaining focus is reported; losing it reports nothing.
                callback.invoke(item, position, false);
            }
        });
        // The position captured at bind time is the one reported, and it is refreshed only when
        // the row is bound again.
        itemView.setOnClickListener(v -> callback.invoke(item, position, true));
    }

    /**
     * Holder for the home item layouts: image_icon, txt_name and, for channels, txt_fav.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final View fav;

        public ItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_icon);
            name = itemView.findViewById(R.id.txt_name);
            // A layout without txt_fav leaves fav null; of the adapters shown, only the live
            // adapter touches it.
            fav = itemView.findViewById(R.id.txt_fav);
        }
    }
}
