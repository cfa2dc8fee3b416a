package com.welvonor.vu.player.player.parent.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;

/**
 * Shows a title and a description with exit and retry buttons, plus a payment button when a
 * payment link is given. What retry does for each dialog type is up to the listener.
 */
public class DescriptionDlgFragment extends DialogFragment {

    private DescriptionListener listener;

    public interface DescriptionListener {
        void onExit();

        void onRetry();

        void onPayment(String expireDate);
    }

    /**
     * The stored expiry date is read here, through ctx, and handed to onPayment so the caller can
     * tell later whether it changed.
     */
    public static DescriptionDlgFragment newInstance(Context ctx, String title, String description, int type, String paymentLink) {
        AppInfoModel appInfo = new PreferenceHelper(ctx).getAppInfo();
        String expireDate = appInfo != null && appInfo.getExpiredDate() != null ? appInfo.getExpiredDate() : "";

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putString("payment_link", paymentLink != null ? paymentLink : "");
        args.putString("expire_date", expireDate);
        DescriptionDlgFragment fragment = new DescriptionDlgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DescriptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_description, container, false);
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.txt_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.txt_description)).setText(args.getString("description"));

        view.findViewById(R.id.btn_exit).setOnClickListener(v -> {
            if (listener != null) {
                listener.onExit();
            }
        });
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetry();
            }
        });

        String link = args.getString("payment_link");
        if (!link.isEmpty()) {
            View btnPayment = view.findViewById(R.id.btn_payment);
            btnPayment.setVisibility(View.VISIBLE);
            btnPayment.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException ignored) {
                }
                // The dialog stays open: the caller checks the payment and updates it.
                if (listener != null) {
                    listener.onPayment(args.getString("expire_date"));
                }
            });
        }
        return view;
    }
}
