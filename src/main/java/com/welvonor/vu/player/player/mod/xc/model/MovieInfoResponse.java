/*
 * Reply of getVodInfo. All fields of Info are strings, duration and releasedate included, so any
 * parsing or formatting of them is left to the code that reads them.
 */
package com.welvonor.vu.player.player.mod.xc.model;

/**
 * Reply of get_vod_info; only the info block is read.
 */
public class MovieInfoResponse {
    private Info info;

    public Info getInfo() { return info; }

    public static class Info {
        private String description;
        private String releasedate;
        private String duration;
        private String genre;
        private String cover_big;

        public String getDescription() { return description; }
        public String getReleasedate() { return releasedate; }
        public String getDuration() { return duration; }
        public String getGenre() { return genre; }
        public String getCover_big() { return cover_big; }
    }
}
