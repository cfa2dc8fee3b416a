/*
 * Handles the reply to LoginActivity's reload request. For response code 2000 it switches to the
 * UI thread, restores the loading state and the reload button, and decodes the "data" field into
 * an AppInfoModel. The new model replaces the saved one, and the first result entry with
 * auto-login credentials starts a single-server login through the activity's static bridges.
 */
package com.welvonor.vu.player.player.parent.apps;

import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.welvonor.vu.player.player.parent.remote.GetDataRequest;
import com.welvonor.vu.player.player.parent.utils.Security;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

class ReloadResponseListener implements GetDataRequest.ResponseListener {

    /**
     * Held strongly for the lifetime of the pending request.
     */
    private final LoginActivity loginActivity;
    
    public ReloadResponseListener(LoginActivity activity) {
        this.loginActivity = activity;
    }

    @Override
    public void OnGetResponseResult(JSONObject jsonObject, int responseCode) {
        // Only code 2000 is acted on, the same value reloadDataFromServer passes to
        // GetDataRequest; any other code leaves the activity's loading state unchanged.
        if (responseCode == 2000) {
            loginActivity.runOnUiThread(() -> handleReloadResponse(jsonObject));
        }
    }

    /**
     * Processa a resposta do servidor
     */
    private void handleReloadResponse(JSONObject response) {
        // Esconde loading
        LoginActivity.stopLoading(loginActivity);
        
        // Habilita o botão novamente
        if (LoginActivity.getReloadButton(loginActivity) != null) {
            // The activity holds no lock on this button; this works only because the call runs on
            // the UI thread after runOnUiThread.
            LoginActivity.getReloadButton(loginActivity).setEnabled(true);
        }
        
        if (response != null && response.has("data")) {
            try {
                // Pega os dados codificados
                String encryptedData = response.getString("data");
                
                // Decodifica os dados
                String jsonString = Security.getDecodedString(encryptedData);
                
                // Converte para AppInfoModel
                AppInfoModel newAppInfo = new Gson().fromJson(jsonString, AppInfoModel.class);
                
                // Salva os novos dados (sobrescreve os antigos)
                LoginActivity.getPrefs(loginActivity).setAppInfo(newAppInfo);
                
                // Verifica se há credenciais de auto login nos novos dados
                List<AppInfoModel.UrlModel> results = newAppInfo.getResult();
                boolean foundAutoLogin = false;
                if (results != null && !results.isEmpty()) {
                    for (AppInfoModel.UrlModel urlModel : results) {
                        // Only the first entry with credentials is used; the loop breaks after
                        // starting one auto-login thread.
                        if (urlModel != null && urlModel.hasAutoLoginCredentials()) {
                            // Encontrou credenciais de auto login
                            LoginActivity.invokeTryAutoLoginFromReload(loginActivity, 
                                urlModel.getDns_id(), 
                                urlModel.getUsername(), 
                                urlModel.getPassword());
                            foundAutoLogin = true;
                            break;
                        }
                    }
                }
                
                // The success toast appears only when no auto-login started, since a started login
                // either opens MainActivity or shows its own error.
                if (!foundAutoLogin) {
                    // Não há auto login, mostra mensagem de sucesso normal
                    LoginActivity.showToastWorker(loginActivity, "Dados recarregados com sucesso.");
                }
                
            } catch (Exception e) {
                LoginActivity.showToastWorker(loginActivity, "Erro ao processar dados. Tente novamente.");
            }
        } else {
            LoginActivity.showToastWorker(loginActivity, "Erro ao recarregar dados. Tente novamente.");
        }
    }
}
