/*
 * Holds the panel's app-info reply as Gson fills it: with no @SerializedName, each field name must
 * equal its JSON key, so the snake_case names mirror the reply and renaming a field leaves it
 * unfilled. Each entry of result is a portal held as a UrlModel, and each entry of dns is a
 * DnsModel carrying one URL.
 */
package com.welvonor.vu.player.player.parent.parentmodel;

import java.util.List;

/**
 * App info the panel answers to request 1000, read with Gson.
 */
public class AppInfoModel {
    private String mac_address;
    private String device_key;
    private String expiredDate;
    private String img_logo;
    private String img_bg;
    private String qr_url;
    private String support;
    private String txt_support;
    /**
     * False when the key is missing, as Gson leaves a primitive at its default.
     */
    private boolean button_whatsapp;
    /**
     * Both lists are null, not empty, when the reply has no such key.
     */
    private List<UrlModel> result;
    private List<DnsModel> dns;

    public String getMac_address() { return mac_address; }
    public String getDevice_key() { return device_key; }
    public String getExpiredDate() { return expiredDate; }
    public String getImg_logo() { return img_logo; }
    public String getImg_bg() { return img_bg; }
    public String getQr_url() { return qr_url; }
    public String getSupport() { return support; }
    public String getTxt_support() { return txt_support; }
    public boolean isButton_whatsapp() { return button_whatsapp; }
    public List<UrlModel> getResult() { return result; }
    public List<DnsModel> getDns() { return dns; }

    /**
     * A portal of the panel; dns_id, username and password are set when it logs in by itself.
     */
    public static class UrlModel {
        private String url;
        private String type;
        private String dns_id;
        private String username;
        private String password;
        private String pagamento_link;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getDns_id() { return dns_id; }
        public String getUsername() { return username; }
        public String getPassword() { return password; }
        public String getPagamento_link() { return pagamento_link; }

        /**
         * All three must be non-null and non-empty; for example dns_id "3" and username "u" with
         * password "" give false.
         */
        public boolean hasAutoLoginCredentials() {
            return dns_id != null && !dns_id.isEmpty() && username != null && !username.isEmpty()
                    && password != null && !password.isEmpty();
        }
    }

    public static class DnsModel {
        private String url;

        public String getUrl() { return url; }
    }
}
