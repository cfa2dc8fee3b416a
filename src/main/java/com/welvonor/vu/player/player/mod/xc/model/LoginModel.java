package com.welvonor.vu.player.player.mod.xc.model;

/**
 * user_info of the Xtream login reply; exp_date is in epoch seconds.
 */
public class LoginModel {
    private String username;
    private String status;
    private Long exp_date;
    private String message;

    public String getUsername() { return username; }
    public String getStatus() { return status; }
    public Long getExp_date() { return exp_date; }
    public String getMessage() { return message; }
}
