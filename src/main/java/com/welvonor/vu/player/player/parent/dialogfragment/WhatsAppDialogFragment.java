/*
 * Shows a full-screen support dialog: newInstance stores the support text and phone in the
 * arguments, and onCreateView shows both and wires the button to open a wa.me link built from the
 * phone's digits.
 */
package com.welvonor.vu.player.player.parent.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvonor.vu.player.player.R;

/**
 * Shows the support text and number; the button opens a WhatsApp chat with that number.
 */
public class WhatsAppDialogFragment extends DialogFragment {

    public static WhatsAppDialogFragment newInstance(String supportText, String phone) {
        Bundle args = new Bundle();
        args.putString("support_text", supportText);
        args.putString("phone", phone);
        WhatsAppDialogFragment fragment = new WhatsAppDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whatsapp, container, false);
        Bundle args = requireArguments();
        String phone = args.getString("phone", "");
        ((TextView) view.findViewById(R.id.txt_support)).setText(args.getString("support_text"));
        ((TextView) view.findViewById(R.id.txt_phone)).setText(phone);

        view.findViewById(R.id.btn_open_whatsapp).setOnClickListener(v -> {
            // wa.me takes the number as digits only.
            String digits = phone.replaceAll("\\D", "");
            // When no app can open the link, ActivityNotFoundException is swallowed: nothing
            // happens and the dialog stays open.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits)));
            } catch (ActivityNotFoundException ignored) {
            }
        });
        return view;
    }
}
