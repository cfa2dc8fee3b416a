package com.welvonor.vu.player.player.parent.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal leanback grid whose D-pad LEFT/RIGHT can wrap around the ends (off by default).
 */
public class LiveHorizontalGridView extends HorizontalGridView {

    private boolean loop = false;

    public LiveHorizontalGridView(Context context) {
        super(context);
    }

    public LiveHorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveHorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (loop && wrapSelection(this, event, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT))
                || super.dispatchKeyEvent(event);
    }

    /**
     * Selects the first item when nextKey goes past the last one, and the last item when prevKey
     * goes before the first. Returns whether it moved the selection.
     */
    static boolean wrapSelection(BaseGridView grid, KeyEvent event, int prevKey, int nextKey) {
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        if (event.getAction() != KeyEvent.ACTION_DOWN || adapter == null || adapter.getItemCount() < 2) {
            return false;
        }
        int last = adapter.getItemCount() - 1;
        int position = grid.getSelectedPosition();
        if (event.getKeyCode() == nextKey && position == last) {
            grid.setSelectedPosition(0);
            return true;
        }
        if (event.getKeyCode() == prevKey && position == 0) {
            grid.setSelectedPosition(last);
            return true;
        }
        return false;
    }
}
