/*
 * A vertical leanback grid that can wrap D-pad UP/DOWN around its ends once setLoop(true) is
 * called; it reuses LiveHorizontalGridView's wrap logic.
 */
package com.welvonor.vu.player.player.parent.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.VerticalGridView;

/**
 * Vertical leanback grid whose D-pad UP/DOWN can wrap around the ends (off by default).
 */
public class LiveVerticalGridView extends VerticalGridView {

    private boolean loop = false;

    public LiveVerticalGridView(Context context) {
        super(context);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // UP counts as the previous key and DOWN as the next; when wrapSelection returns false
        // (looping off, not a key-down, fewer than two items, or not at an end) the event goes to
        // the normal grid handling.
        return (loop && LiveHorizontalGridView.wrapSelection(this, event, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN))
                || super.dispatchKeyEvent(event);
    }
}
