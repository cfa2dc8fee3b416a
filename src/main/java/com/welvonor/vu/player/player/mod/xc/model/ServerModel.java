package com.welvonor.vu.player.player.mod.xc.model;

/**
 * server_info of the Xtream login reply, with the support contact the login screen shows.
 */
public class ServerModel {
    private String support;
    private String txt_support;
    private boolean button_whatsapp;

    public String getSupport() { return support; }
    public String getTxt_support() { return txt_support; }
    public boolean isButton_whatsapp() { return button_whatsapp; }
}
