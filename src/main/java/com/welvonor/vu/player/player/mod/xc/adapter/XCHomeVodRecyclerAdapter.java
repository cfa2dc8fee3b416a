/*
 * Binds movies to the home VOD row. Each row inflates item_home_vod into
 * MenuRecyclerAdapter.ItemHolder, sets the name, loads the poster with Glide and hands focus and
 * click to bindCallback. setItems swaps the list and redraws every row.
 */
package com.welvonor.vu.player.player.mod.xc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.mod.xc.model.MovieModel;
import com.welvonor.vu.player.player.parent.adapter.MenuRecyclerAdapter;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Home row of the latest movies: poster and name.
 */
public class XCHomeVodRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.ItemHolder> {

    private final Context context;
    private List<MovieModel> items;
    private final Function3<MovieModel, Integer, Boolean, Unit> callback;

    public XCHomeVodRecyclerAdapter(Context context, List<MovieModel> items, Function3<MovieModel, Integer, Boolean, Unit> callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    public void setItems(List<MovieModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public MenuRecyclerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuRecyclerAdapter.ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_home_vod, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuRecyclerAdapter.ItemHolder holder, int position) {
        MovieModel item = items.get(position);
        holder.name.setText(item.getName());
        // When the poster cannot be loaded, vod_icon is shown in its place.
        Glide.with(context).load(item.getStream_icon()).error(R.drawable.vod_icon).into(holder.image);
        // The callback receives the movie and its adapter position, with false on focus and true
        // on click.
        MenuRecyclerAdapter.bindCallback(holder.itemView, item, position, callback);
    }

    @Override
    public int getItemCount() {
        // A null list, which the constructor and setItems accept, gives zero rows.
        return items == null ? 0 : items.size();
    }
}
