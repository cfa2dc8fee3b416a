/*
 * Shows a full-screen confirmation dialog whose four texts travel in the fragment arguments:
 * newInstance packs them through buildArgs, and onCreateView reads them back into the layout by
 * the keys "title", "text", "yes" and "no". The listener is only a field set by setListener and is
 * not part of the arguments. An instance the framework recreates therefore has no listener until
 * setListener is called again, and its buttons then just dismiss.
 */
package com.welvonor.vu.player.player.parent.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvonor.vu.player.player.R;

/**
 * Confirmation dialog with a title, a text and yes/no buttons. Each button dismisses the dialog
 * and then tells the listener.
 */
public class ExitDlgFragment extends DialogFragment {

    /**
     * Null until setListener is called; each click checks for null before calling it.
     */
    private ExitListener listener;

    public interface ExitListener {
        void onCancel();

        void onConfirm();
    }

    public static ExitDlgFragment newInstance(String title, String text, String yes, String no) {
        ExitDlgFragment fragment = new ExitDlgFragment();
        fragment.setArguments(buildArgs(title, text, yes, no));
        return fragment;
    }

    /**
     * The texts live in the arguments, so they survive when the framework recreates the fragment.
     */
    protected static Bundle buildArgs(String title, String text, String yes, String no) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putString("yes", yes);
        args.putString("no", no);
        return args;
    }

    public void setListener(ExitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate because setStyle only takes effect before the dialog is built;
        // STYLE_NO_TITLE drops the window title so only the layout's txt_title shows.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exit, container, false);
        // Throws IllegalStateException when no arguments were set, so the fragment must come from
        // newInstance rather than the bare constructor.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.txt_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.txt_text)).setText(args.getString("text"));
        TextView btnYes = view.findViewById(R.id.btn_yes);
        TextView btnNo = view.findViewById(R.id.btn_no);
        btnYes.setText(args.getString("yes"));
        btnNo.setText(args.getString("no"));

        btnYes.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        btnNo.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
        return view;
    }
}
