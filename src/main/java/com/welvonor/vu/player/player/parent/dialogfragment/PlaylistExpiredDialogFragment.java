/*
 * Shows a full-screen notice that back presses and outside touches cannot close, with the expiry
 * date, the user name, a generated MAC-style identifier and a WhatsApp contact. The user's choice
 * goes to the host through PlaylistExpiredListener. onAttach requires the host context to
 * implement that listener; newInstance packs four arguments, and onCreate copies them into fields
 * and turns cancelation off. onCreateDialog builds the view and splits the QR and contact views
 * two ways, depending on the qr_url read through PreferenceHelper and on whether the layout has a
 * QR image view. The update and login buttons call the listener and then dismiss, the only close
 * path in this code.
 */
package com.welvonor.vu.player.player.parent.dialogfragment;

import utils.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PlaylistExpiredDialogFragment extends DialogFragment {
    /**
     * Filled only by onCreate from the arguments; null when the fragment was created without them.
     */
    private String expireDate;
    private String whatsappNumber;
    private String userName;
    private String macAddress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context itself must implement the listener; a parent fragment implementing it
        // does not count, and any other context makes attach fail with a RuntimeException.
        if (context instanceof PlaylistExpiredListener) {
            listener = (PlaylistExpiredListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPlaylistExpiredListener");
        }
    }

    /**
     * Set in onAttach, which runs before onCreate, so whenever attach succeeds the click handlers
     * find it non-null.
     */
    private PlaylistExpiredListener listener;

    /**
     * Each callback runs from its button's click, immediately before the dialog dismisses itself.
     */
    public interface PlaylistExpiredListener {
        void onUpdateClick();
        void onReturnToLoginClick();
    }

    /**
     * Nulls become "", so the fields read back in onCreate are empty strings rather than null.
     */
    public static PlaylistExpiredDialogFragment newInstance(String expireDate, String whatsappNumber,
                                                            String userName, String macAddress) {
        PlaylistExpiredDialogFragment fragment = new PlaylistExpiredDialogFragment();
        Bundle args = new Bundle();
        args.putString("expire_date", expireDate != null ? expireDate : "");
        args.putString("whatsapp_number", whatsappNumber != null ? whatsappNumber : "");
        args.putString("user_name", userName != null ? userName : "");
        args.putString("mac_address", macAddress != null ? macAddress : "");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            expireDate = getArguments().getString("expire_date", "");
            whatsappNumber = getArguments().getString("whatsapp_number", "");
            userName = getArguments().getString("user_name", "");
            macAddress = getArguments().getString("mac_address", "");
        }
        // Fragment-level flag; the Dialog is also made non-cancelable below, so neither back
        // presses nor outside touches close it.
        setCancelable(false); // Modal - não cancelável
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the view becomes the Dialog's content; every lookup
        // below may return null if the layout lacks the id, hence the guards.
        View view = inflater.inflate(R.layout.fragment_playlist_expired, null, false);

        TextView txtTitle = view.findViewById(R.id.txt_title);
        TextView txtMessage = view.findViewById(R.id.txt_message);
        TextView txtExpireDate = view.findViewById(R.id.txt_expire_date);
        TextView txtUser = view.findViewById(R.id.txt_user);
        TextView txtMacLabel = view.findViewById(R.id.txt_mac_label);
        TextView txtMac = view.findViewById(R.id.txt_mac);
        TextView txtWhatsappLabel = view.findViewById(R.id.txt_whatsapp_label);
        TextView txtWhatsappNumber = view.findViewById(R.id.txt_whatsapp_number);
        TextView txtWhatsappLabelRight = view.findViewById(R.id.txt_whatsapp_label_right);
        TextView txtWhatsappNumberRight = view.findViewById(R.id.txt_whatsapp_number_right);
        ImageView imageQr = view.findViewById(R.id.image_qr);
        TextView txtQrLabel = view.findViewById(R.id.txt_qr_label);
        AppCompatButton btnUpdate = view.findViewById(R.id.btn_update);
        AppCompatButton btnLogin = view.findViewById(R.id.btn_login);
        AppCompatButton btnOpenLink = view.findViewById(R.id.btn_open_link);
        LinearLayout lyButtons = view.findViewById(R.id.ly_buttons);

        // Setar data de expiração
        if (txtExpireDate != null && expireDate != null && !expireDate.isEmpty()) {
            txtExpireDate.setText(expireDate);
        }

        // Setar User
        if (txtUser != null) {
            // A null or empty user name shows "N/A" instead of the layout's default text.
            txtUser.setText((userName != null && !userName.isEmpty()) ? userName : "N/A");
        }

        // Setar MAC derivado do Device ID
        if (txtMac != null) {
            // The identifier is recomputed from the device id each time the dialog is built; a
            // null result hides both the value and its label, so no empty row remains.
            String derivedMac = deriveMacAddress(context);
            if (derivedMac != null && !derivedMac.isEmpty()) {
                txtMac.setText(derivedMac);
                txtMac.setVisibility(View.VISIBLE);
                if (txtMacLabel != null) {
                    txtMacLabel.setVisibility(View.VISIBLE);
                }
            } else {
                txtMac.setVisibility(View.GONE);
                if (txtMacLabel != null) {
                    txtMacLabel.setVisibility(View.GONE);
                }
            }
        }

        // Obter dados do appInfo
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        AppInfoModel appInfo = preferenceHelper.getAppInfo();
        // A missing app info and a null qr_url both give "", so hasQrCode depends only on
        // emptiness.
        String qrUrl = (appInfo != null && appInfo.getQr_url() != null) ? appInfo.getQr_url() : "";

        // Verificar se QR Code está disponível
        boolean hasQrCode = qrUrl != null && !qrUrl.isEmpty();

        // Configurar QR Code e botão
        if (hasQrCode && imageQr != null) {
            // Esconder WhatsApp no lado esquerdo quando QR Code está disponível
            if (txtWhatsappLabel != null) {
                // Only one pair of WhatsApp views is visible at a time: the left pair is hidden
                // here and the right pair is shown below.
                txtWhatsappLabel.setVisibility(View.GONE);
            }
            if (txtWhatsappNumber != null) {
                txtWhatsappNumber.setVisibility(View.GONE);
            }

            // Mostrar QR Code
            imageQr.setVisibility(View.VISIBLE);
            if (txtQrLabel != null) {
                txtQrLabel.setVisibility(View.VISIBLE);
                txtQrLabel.setText("Aponte sua câmera");
            }

            // Mostrar WhatsApp no lado direito
            if (txtWhatsappLabelRight != null) {
                txtWhatsappLabelRight.setVisibility(View.VISIBLE);
            }
            if (txtWhatsappNumberRight != null) {
                txtWhatsappNumberRight.setVisibility(View.VISIBLE);
                // normalizePhone may show "Não disponível" in place of the argument.
                txtWhatsappNumberRight.setText(normalizePhone(whatsappNumber));
            }

            // Configurar botão Abrir Link - deve aparecer quando QR Code está visível
            if (btnOpenLink != null) {
                btnOpenLink.setVisibility(View.VISIBLE);
                // Sempre usar a qrUrl dos appInfo quando disponível
                String urlToOpen = (qrUrl != null && !qrUrl.isEmpty()) ? qrUrl.trim() : "";
                // urlToOpen is fixed when the dialog is built; any parse or launch failure is
                // swallowed, so the click then has no visible effect.
                btnOpenLink.setOnClickListener(v -> {
                    if (urlToOpen != null && !urlToOpen.isEmpty()) {
                        try {
                            String link = extractQrData(urlToOpen);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Ajustar margem do botão quando QR Code está visível
            if (lyButtons != null && txtWhatsappNumberRight != null) {
                // Same cast requirement on lyButtons' params as the other branch. The top margin
                // here is 15 dp: 30 px at density 2.0, or 22 px at 1.5 because the int cast drops
                // the .5.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lyButtons.getLayoutParams();
                params.topToBottom = txtWhatsappNumberRight.getId();
                params.topMargin = (int) (15 * getResources().getDisplayMetrics().density);
                lyButtons.setLayoutParams(params);
            }

            // Carregar QR Code
            Glide.with(context)
                    .load(qrUrl.trim())
                    .placeholder(R.drawable.image_qrcode)
                    .error(R.drawable.image_qrcode)
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks return false and do nothing else; the chain receives the
                        // trimmed qrUrl, R.drawable.image_qrcode twice and finally imageQr.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                          DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target,
                                          boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageQr);
        } else {
            // Sem QR Code: mostrar botão Abrir Link
            if (btnOpenLink != null) {
                // Also reached when qrUrl is set but the layout has no image_qr view; the button
                // then still opens that address, and with an empty qrUrl the click does nothing.
                btnOpenLink.setVisibility(View.VISIBLE);
                // Usar qrUrl se disponível, caso contrário string vazia
                String urlToOpen = (qrUrl != null && !qrUrl.isEmpty()) ? qrUrl.trim() : "";
                btnOpenLink.setOnClickListener(v -> {
                    if (urlToOpen != null && !urlToOpen.isEmpty()) {
                        try {
                            String link = extractQrData(urlToOpen);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Esconder QR Code
            if (imageQr != null) {
                imageQr.setVisibility(View.GONE);
            }
            if (txtQrLabel != null) {
                txtQrLabel.setVisibility(View.GONE);
            }

            // Esconder WhatsApp do lado direito
            if (txtWhatsappLabelRight != null) {
                txtWhatsappLabelRight.setVisibility(View.GONE);
            }
            if (txtWhatsappNumberRight != null) {
                txtWhatsappNumberRight.setVisibility(View.GONE);
            }

            // Mostrar WhatsApp do lado esquerdo quando QR Code não está disponível
            if (txtWhatsappLabel != null) {
                txtWhatsappLabel.setVisibility(View.VISIBLE);
            }
            if (txtWhatsappNumber != null) {
                txtWhatsappNumber.setVisibility(View.VISIBLE);
                // The left number receives the same normalized text the right one would show in
                // the QR case.
                txtWhatsappNumber.setText(normalizePhone(whatsappNumber));
            }

            // Ajustar margem do botão quando QR Code não está visível
            if (lyButtons != null && txtWhatsappNumber != null) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lyButtons.getLayoutParams();
                // Same params change as in the QR branch, now using the left-hand number view's
                // id.
                params.topToBottom = txtWhatsappNumber.getId();
                params.topMargin = (int) (15 * getResources().getDisplayMetrics().density);
                lyButtons.setLayoutParams(params);
            }
        }

        // Configurar botões
        if (btnUpdate != null) {
            // The host callback runs first and the fragment then dismisses itself, so the host
            // never has to close the dialog.
            btnUpdate.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onUpdateClick();
                }
                dismiss();
            });
            // Replaces the button's layout-defined background with this selector at runtime.
            btnUpdate.setBackgroundResource(R.drawable.btn_secondary_selector);
            btnUpdate.setFocusable(true);
            // This request comes before the dialog is shown; the posted request further down
            // repeats it after attachment.
            btnUpdate.requestFocus();
        }

        if (btnLogin != null) {
            // Same order as update: callback first, then dismiss.
            btnLogin.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onReturnToLoginClick();
                }
                dismiss();
            });
        }

        // Criar Dialog customizado
        Dialog dialog = new Dialog(context, R.style.FullScreenDialogStyle);
        // Must come before setContentView, otherwise the Dialog rejects the feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // Matches the fragment-level setCancelable(false) from onCreate.
        dialog.setCancelable(false);

        // Configurar janela
        Window window = dialog.getWindow();
        if (window != null) {
            // No dimming, full-window size and a transparent window background, so only the
            // layout's own drawing covers the screen.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Dar foco ao botão UPDATE após a view ser renderizada
        if (btnUpdate != null) {
            // The posted call runs after the view is attached and laid out, giving the update
            // button initial focus for key navigation.
            view.post(() -> btnUpdate.requestFocus());
        }

        return dialog;
    }

    /**
     * Returns the decoded data query parameter for addresses containing api.qrserver.com, so that
     * the encoded content opens; in every other case the input comes back unchanged.
     */
    private String extractQrData(String qrUrl) {
        if (qrUrl == null || qrUrl.isEmpty()) {
            return qrUrl;
        }

        // Malformed or opaque addresses can make the parse or query lookup throw; the original
        // string is then used.
        try {
            if (qrUrl.contains("api.qrserver.com")) {
                Uri uri = Uri.parse(qrUrl);
                String data = uri.getQueryParameter("data");
                if (data != null && !data.isEmpty()) {
                    return data;
                }
            }
        } catch (Exception e) {
            // Ignorar erro, usar URL original
        }

        return qrUrl;
    }

    /**
     * Returns the trimmed input only when it has 8 to 15 digits and digits make up at least 70% of
     * its characters; otherwise returns "Não disponível".
     */
    private String normalizePhone(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "Não disponível";
        }

        String trimmed = raw.trim();

        if (trimmed.isEmpty()) {
            return "Não disponível";
        }

        // Remover caracteres especiais para contar apenas números
        String numbersOnly = trimmed.replaceAll("[^0-9+]", "");
        // numberCount ends up as ASCII digits only, while totalLength still counts the + and every
        // separator.
        numbersOnly = numbersOnly.replace("+", "");

        int numberCount = numbersOnly.length();
        int totalLength = trimmed.length();

        // Deve ter entre 8 e 15 dígitos
        if (numberCount < 8 || numberCount > 15) {
            // "Suporte 24h", with 2 digits, fails here, as does a run of 16 digits.
            return "Não disponível";
        }

        // Se menos de 70% dos caracteres forem dígitos, provavelmente é um nome ou descrição
        if (numberCount < totalLength * 0.7) {
            // "+5511987654321" (13 of 14) passes, but "+55 (11) 98765-4321" (13 of 19, below 13.3)
            // fails.
            return "Não disponível";
        }

        return trimmed;
    }

    /**
     * Returns a colon-separated, upper-case string of 12 hex digits taken from the SHA-256 of the
     * device id. Returns null when the id is null or empty or any step throws. A given device id
     * always yields the same string.
     */
    private String deriveMacAddress(Context context) {
        try {
            String deviceId = AppUtils.getDeviceId(context);
            if (deviceId != null && !deviceId.isEmpty()) {
                // Gerar MAC determinístico baseado em deviceId + plataforma + versão
                String uniqueString = deviceId + "|android|" + "1.5";

                // Usar SHA-256 para gerar hash
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The hashed input is the device id followed by the literals "|android|" and
                // "1.5", UTF-8 encoded; changing either literal changes every derived value.
                byte[] hash = md.digest(uniqueString.getBytes(StandardCharsets.UTF_8));

                // Converter para hex
                StringBuilder hexString = new StringBuilder();
                for (byte b : hash) {
                    // %02x formats a negative byte as its unsigned value, so each of the 32 hash
                    // bytes adds exactly two lowercase hex characters, 64 in all.
                    hexString.append(String.format("%02x", b));
                }

                // Pegar primeiros 12 caracteres (6 bytes = 48 bits = formato MAC)
                String macHex = hexString.toString().substring(0, 12);

                // Formatar como MAC (XX:XX:XX:XX:XX:XX)
                StringBuilder macAddress = new StringBuilder();
                // Uses the first 12 hex characters (the first 6 hash bytes) and joins each
                // upper-cased pair with colons, giving 17 characters such as "A3:F0:12:9B:4C:7D".
                for (int i = 0; i < macHex.length(); i += 2) {
                    if (i > 0) {
                        macAddress.append(":");
                    }
                    macAddress.append(macHex.substring(i, i + 2).toUpperCase());
                }

                // Garantir que seja um MAC unicast (primeiro byte par)
                String macStr = macAddress.toString();
                // The first pair is parsed back to a value from 0 to 255 so its lowest bit can be
                // tested.
                int firstByte = Integer.parseInt(macStr.substring(0, 2), 16);

                // Se o primeiro byte for ímpar, ajustar para garantir unicast (bit 0 = 0)
                if (firstByte % 2 != 0) {
                    // An odd first byte loses its lowest bit: A3 (163) becomes A2 (162), giving
                    // "A2:F0:12:9B:4C:7D". Even values are kept, so the returned first byte is
                    // always even.
                    firstByte = firstByte - 1;
                    macStr = String.format("%02X", firstByte) + macStr.substring(2);
                }

                return macStr;
            }
        } catch (Exception e) {
            // Ignorar erro
        }
        // Reached for a null or empty device id or after any exception; the caller then hides the
        // MAC row.
        return null;
    }

}
