/*
 * Shows the account kept in preferences in a full-screen dialog without a title. newInstance reads
 * the stored user and server URL once and copies them into the arguments as strings. The view
 * therefore shows what was saved when the dialog was created, and those values survive the
 * fragment being recreated. Each line is a Portuguese label followed by its value.
 */
package com.welvonor.vu.player.player.parent.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;

import utils.AppUtils;

/**
 * Shows the logged-in account: user, status, expiry date and server. Missing values show blank.
 */
public class AccountDlgFragment extends DialogFragment {

    public static AccountDlgFragment newInstance(Context ctx) {
        PreferenceHelper prefs = new PreferenceHelper(ctx);
        LoginModel user = prefs.getUserInfo();
        Bundle args = new Bundle();
        // With no stored user, only the server line is filled, and the other three fall back to ""
        // when shown.
        if (user != null) {
            args.putString("username", user.getUsername());
            args.putString("status", user.getStatus());
            // exp_date is a Long, so a missing expiry is skipped rather than formatted.
            if (user.getExp_date() != null) {
                args.putString("exp_date", AppUtils.formatExpDate(user.getExp_date()));
            }
        }
        args.putString("server", prefs.getServerUrl());
        AccountDlgFragment fragment = new AccountDlgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate, before the dialog is built, so the style takes effect.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        Bundle args = requireArguments();
        showLine(view, R.id.txt_username, "Usuário: ", args.getString("username", ""));
        showLine(view, R.id.txt_status, "Status: ", args.getString("status", ""));
        showLine(view, R.id.txt_exp_date, "Vencimento: ", args.getString("exp_date", ""));
        showLine(view, R.id.txt_server, "Servidor: ", args.getString("server", ""));
        return view;
    }

    /**
     * Label and value are simply joined, so an empty value leaves just the label.
     */
    private static void showLine(View root, int id, String label, String value) {
        ((TextView) root.findViewById(id)).setText(label + value);
    }
}
