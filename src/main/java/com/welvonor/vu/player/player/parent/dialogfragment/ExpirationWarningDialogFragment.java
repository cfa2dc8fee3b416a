/*
 * Shows a full-screen, untitled notice with an expiry date and a WhatsApp contact, built from the
 * two arguments that newInstance stores. onCreate copies those arguments into fields.
 * onCreateDialog then inflates the layout and reads the stored app info through PreferenceHelper.
 * It picks one of two arrangements: with a stored QR address and a QR image view, the image is
 * loaded and the contact moves to the right-hand views; otherwise the QR views are hidden and the
 * contact shows on the left. normalizePhone decides the contact text, and extractQrData decides
 * which address the open-link button launches.
 */
package com.welvonor.vu.player.player.parent.dialogfragment;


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

public class ExpirationWarningDialogFragment extends DialogFragment {
    /**
     * Both fields are set only in onCreate from the arguments bundle and stay null when the
     * fragment was built without arguments; every later read tolerates null.
     */
    private String expireDate;
    private String whatsappNumber;

    /**
     * Nulls are stored as empty strings, so onCreate reads back "" rather than null. Keeping the
     * values in the arguments bundle lets onCreate read them again when the framework recreates
     * the fragment.
     */
    public static ExpirationWarningDialogFragment newInstance(String expireDate, String whatsappNumber) {
        ExpirationWarningDialogFragment fragment = new ExpirationWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString("expire_date", expireDate != null ? expireDate : "");
        args.putString("whatsapp_number", whatsappNumber != null ? whatsappNumber : "");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            expireDate = getArguments().getString("expire_date", "");
            whatsappNumber = getArguments().getString("whatsapp_number", "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the view becomes the Dialog's content further down;
        // any findViewById below returns null if the layout lacks that id, which is why every use
        // is guarded.
        View view = inflater.inflate(R.layout.fragment_expiration_warning, null, false);

        TextView txtMessage = view.findViewById(R.id.txt_message);
        TextView txtExpireDate = view.findViewById(R.id.txt_expire_date);
        TextView txtWhatsappLabel = view.findViewById(R.id.txt_whatsapp_label);
        TextView txtWhatsappNumber = view.findViewById(R.id.txt_whatsapp_number);
        TextView txtWhatsappLabelRight = view.findViewById(R.id.txt_whatsapp_label_right);
        TextView txtWhatsappNumberRight = view.findViewById(R.id.txt_whatsapp_number_right);
        ImageView imageQr = view.findViewById(R.id.image_qr);
        TextView txtQrLabel = view.findViewById(R.id.txt_qr_label);
        AppCompatButton btnOk = view.findViewById(R.id.btn_ok);
        AppCompatButton btnOpenLink = view.findViewById(R.id.btn_open_link);
        LinearLayout lyButtons = view.findViewById(R.id.ly_buttons);

        // Setar data de expiração
        if (txtExpireDate != null && expireDate != null && !expireDate.isEmpty()) {
            // An empty or missing date leaves whatever text the layout itself declares.
            txtExpireDate.setText(expireDate);
        }

        // Obter dados do appInfo
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        AppInfoModel appInfo = preferenceHelper.getAppInfo();
        // A missing app info and a null qr_url both give "", so qrUrl is never null from here on
        // and hasQrCode depends only on whether it is empty.
        String qrUrl = (appInfo != null && appInfo.getQr_url() != null) ? appInfo.getQr_url() : "";

        // Verificar se QR Code está disponível
        boolean hasQrCode = qrUrl != null && !qrUrl.isEmpty();

        // Configurar QR Code e botão
        if (hasQrCode && imageQr != null) {
            // Esconder WhatsApp no lado esquerdo quando QR Code está disponível
            if (txtWhatsappLabel != null) {
                // Only one pair of WhatsApp views is ever visible: the left pair is hidden here
                // and the right pair is shown below.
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
                // normalizePhone may replace the argument with the fixed "Não disponível" text.
                txtWhatsappNumberRight.setText(normalizePhone(whatsappNumber));
            }

            // Configurar botão Abrir Link - deve aparecer quando QR Code está visível
            if (btnOpenLink != null) {
                btnOpenLink.setVisibility(View.VISIBLE);
                // Sempre usar a qrUrl dos appInfo quando disponível
                String urlToOpen = (qrUrl != null && !qrUrl.isEmpty()) ? qrUrl.trim() : "";
                // urlToOpen is captured when the dialog is built, so later changes to the stored
                // app info do not affect this button. Any failure while parsing or launching, such
                // as no activity able to handle the address, is swallowed and the click has no
                // visible effect.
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
                // The cast to ConstraintLayout.LayoutParams holds only while lyButtons sits in a parent that produces that
                // params type; otherwise it throws here. Field topToBottom takes the id of the visible
                // number view, and the top margin is 12 dp in pixels: 24 px at density 2.0, 18 px
                // at 1.5, with the int cast truncating any fraction.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lyButtons.getLayoutParams();
                params.topToBottom = txtWhatsappNumberRight.getId();
                params.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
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
                // This branch also runs when qrUrl is set but the layout has no image_qr view;
                // urlToOpen is then non-empty and the button still opens it. With an empty qrUrl
                // the click does nothing.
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
                // The left number gets the same normalized text the right one would show in the QR
                // case.
                txtWhatsappNumber.setText(normalizePhone(whatsappNumber));
            }

            // Ajustar margem do botão quando QR Code não está visível
            if (lyButtons != null && txtWhatsappNumber != null) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lyButtons.getLayoutParams();
                // Same params change as in the QR branch, now taking the id of the left-hand
                // number view.
                params.topToBottom = txtWhatsappNumber.getId();
                params.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
                lyButtons.setLayoutParams(params);
            }
        }

        // Configurar botão OK
        if (btnOk != null) {
            // Dismissing through the fragment rather than the Dialog lets the fragment manager
            // remove the fragment too.
            btnOk.setOnClickListener(v -> dismiss());
            btnOk.setFocusable(true);
            // This request runs before the dialog is shown; the posted request further down
            // repeats it once the view is attached.
            btnOk.requestFocus();
        }

        // Criar Dialog customizado
        Dialog dialog = new Dialog(context, R.style.FullScreenDialogStyle);
        // Must come before setContentView, otherwise the Dialog rejects the feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // The back key closes the dialog, but touches outside it do not.
        dialog.setCancelable(true);

        // Configurar janela
        Window window = dialog.getWindow();
        if (window != null) {
            // No dimming, full-window size and a transparent window background, so only what the
            // layout itself draws covers the screen below.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Dar foco ao botão OK após a view ser renderizada
        if (btnOk != null) {
            // The posted call runs after the view is attached and laid out, when a focus request
            // takes effect; this gives OK the initial focus for key navigation.
            view.post(() -> btnOk.requestFocus());
        }

        return dialog;
    }

    /**
     * When the address contains api.qrserver.com, returns its decoded data query parameter, so the
     * button opens the content encoded in the QR image instead of the image address. For such an
     * address whose query holds data=abc, the result is abc. With no data, empty data, another
     * host, or null or empty input, the input comes back unchanged.
     */
    private String extractQrData(String qrUrl) {
        if (qrUrl == null || qrUrl.isEmpty()) {
            return qrUrl;
        }

        // Uri.parse and getQueryParameter can throw on opaque or malformed addresses; the catch
        // falls back to the original string.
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
     * Returns the trimmed input when it looks like a phone number, otherwise the fixed "Não
     * disponível"; null, empty and blank input all give that text.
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
        // The pattern keeps + only so it can be dropped here, so numberCount counts ASCII digits
        // alone while totalLength still counts the + and every separator.
        numbersOnly = numbersOnly.replace("+", "");

        int numberCount = numbersOnly.length();
        int totalLength = trimmed.length();

        // Deve ter entre 8 e 15 dígitos
        if (numberCount < 8 || numberCount > 15) {
            // "Suporte 24h" has 2 digits and is rejected here; a run of 16 digits is rejected as
            // well.
            return "Não disponível";
        }

        // Se menos de 70% dos caracteres forem dígitos, provavelmente é um nome ou descrição
        if (numberCount < totalLength * 0.7) {
            // Separators count against this 70% rule. "+5511987654321" has 13 digits in 14
            // characters (13 ≥ 9.8) and passes, and "55 11 98765-4321" has 13 in 16 (≥ 11.2) and
            // passes. "+55 (11) 98765-4321" has 13 digits in 19 characters and fails, since 13 <
            // 13.3.
            return "Não disponível";
        }

        // Spacing and punctuation inside the number are kept; only surrounding whitespace is
        // removed.
        return trimmed;
    }

}
