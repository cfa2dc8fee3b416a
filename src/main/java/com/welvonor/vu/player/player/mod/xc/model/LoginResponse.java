/*
 * Login reply: user_info holds the account and server_info the support contact.
 */
package com.welvonor.vu.player.player.mod.xc.model;

public class LoginResponse {
    private LoginModel user_info;
    private ServerModel server_info;

    public LoginModel getUser_info() { return user_info; }
    public ServerModel getServerModel() { return server_info; }
}
