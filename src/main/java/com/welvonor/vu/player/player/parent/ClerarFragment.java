package com.welvonor.vu.player.player.parent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.parent.dialogfragment.ExitDlgFragment;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;

/**
 * Asks before forgetting the saved playlist. Confirming clears the server and credentials and
 * restarts the app at MainActivity in a new task; cancelling only closes the dialog.
 */
public class ClerarFragment extends ExitDlgFragment implements ExitDlgFragment.ExitListener {

    public static ClerarFragment newInstance() {
        ClerarFragment fragment = new ClerarFragment();
        fragment.setArguments(buildArgs("Trocar playlist",
                "Apagar a playlist salva e voltar à tela inicial?", "SIM", "NÃO"));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than by the caller, so it is back after the fragment is recreated.
        setListener(this);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        Activity activity = requireActivity();
        PreferenceHelper prefs = new PreferenceHelper(activity);
        prefs.setServerUrl("");
        prefs.setUsername("");
        prefs.setPassword("");
        prefs.setLastUpdate(0L);

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
