/*
 * Binds a list of channels to the home live grid. Each row inflates item_home_live into the shared
 * MenuRecyclerAdapter.ItemHolder, shows the channel name and the stream icon loaded by Glide, and
 * routes focus and click through bindCallback to the callback. setItems replaces the list and
 * setShowFavorites toggles the mark on every row, and both redraw the whole grid.
 */
package com.welvonor.vu.player.player.mod.xc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.parent.adapter.MenuRecyclerAdapter;
import com.welvonor.vu.player.player.parent.parentmodel.EPGChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Home grid of favourite channels: logo, name and, while shown, the favourite mark.
 */
public class XCHomeLiveRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.ItemHolder> {

    private final Context context;
    private List<EPGChannel> items;
    private final Function3<EPGChannel, Integer, Boolean, Unit> callback;
    private boolean showFavorites = false;

    public XCHomeLiveRecyclerAdapter(Context context, List<EPGChannel> items, Function3<EPGChannel, Integer, Boolean, Unit> callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    public void setItems(List<EPGChannel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
        notifyDataSetChanged();
    }

    @Override
    public MenuRecyclerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuRecyclerAdapter.ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_home_live, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuRecyclerAdapter.ItemHolder holder, int position) {
        EPGChannel item = items.get(position);
        holder.name.setText(item.getName());
        // GONE rather than INVISIBLE, so the hidden mark takes no space; the one flag applies to
        // all rows at once.
        holder.fav.setVisibility(showFavorites ? View.VISIBLE : View.GONE);
        // When the icon cannot be loaded, tv_icon is shown in its place.
        Glide.with(context).load(item.getStream_icon()).error(R.drawable.tv_icon).into(holder.image);
        MenuRecyclerAdapter.bindCallback(holder.itemView, item, position, callback);
    }

    @Override
    public int getItemCount() {
        // Guards a null list, which both the constructor and setItems accept; the grid then has no
        // rows and onBindViewHolder is never called.
        return items == null ? 0 : items.size();
    }
}
