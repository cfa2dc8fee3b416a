/*
 * Holds one movie or series entry. The Xtream lists fill it from JSON, while the M3U parser builds
 * it through the setters, filling only the name, icon, category name and url. Category id,
 * extension and added stay unset for M3U entries.
 */
package com.welvonor.vu.player.player.mod.xc.model;

import com.google.gson.annotations.SerializedName;

/**
 * A movie (or a series, whose id then comes as series_id): from the Xtream server, or from an M3U
 * line (with url and category_name).
 */
public class MovieModel {
    private String name;
    @SerializedName(value = "stream_id", alternate = {"series_id"})
    private String stream_id;
    /**
     * Series lists send their picture as cover, and it is read into stream_icon, so the adapters
     * load a single field for both kinds.
     */
    @SerializedName(value = "stream_icon", alternate = {"cover"})
    private String stream_icon;
    private String category_id;
    private String category_name;
    /**
     * The JSON key container_extension is kept under the shorter field name extension.
     */
    @SerializedName("container_extension")
    private String extension;
    private String url;
    private String added;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStream_id() { return stream_id; }
    public String getStream_icon() { return stream_icon; }
    public void setStream_icon(String stream_icon) { this.stream_icon = stream_icon; }
    public String getCategory_id() { return category_id; }
    public String getCategory_name() { return category_name; }
    public void setCategory_name(String category_name) { this.category_name = category_name; }
    public String getExtension() { return extension; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getAdded() { return added; }
}
