/*
 * Holds the screens' texts, each a field with a Brazilian Portuguese default and a getter but no
 * setter, so a WordModels made with new, as AppHelper.getWordModels does, shows these defaults.
 * Field names double as JSON keys under Gson's default naming. Since the class has an implicit
 * no-arg constructor, Gson runs the initializers first, so a reply lacking a key keeps that
 * default.
 */
package com.welvonor.vu.player.player.parent.parentmodel;

/**
 * The words the screens show; the defaults are used until other words are given.
 */
public class WordModels {
    private String playlist_is_not_working = "Playlist não está funcionando";
    private String playlist_reloaded_successfully = "Playlist recarregada com sucesso";
    private String exit = "Sair";
    private String exit_description = "Deseja sair do aplicativo?";
    /**
     * The yes text sits under str_yes while the no text is plain no, so the getters are getStr_yes
     * and getNo.
     */
    private String str_yes = "Sim";
    private String no = "Não";
    private String ok = "OK";
    private String cancel = "Cancelar";
    private String live_tv = "TV ao Vivo";
    private String movies = "Filmes";
    private String series = "Séries";
    private String search = "Buscar";
    private String change_playlist = "Trocar playlist";
    private String last_added_movies = "Últimos filmes adicionados";
    private String favorite_channels = "Canais favoritos";
    private String play = "Assistir";
    private String no_channels = "Nenhum canal encontrado";
    private String no_movies = "Nenhum filme encontrado";
    private String no_series = "Nenhuma série encontrada";
    private String install_external_player = "Instalar player externo";
    private String want_external_player = "O player escolhido não está instalado. Deseja instalá-lo?";

    /**
     * Getters return the field as is; none returns null unless Gson was given an explicit null for
     * that key.
     */
    public String getPlaylist_is_not_working() { return playlist_is_not_working; }
    public String getPlaylist_reloaded_successfully() { return playlist_reloaded_successfully; }
    public String getExit() { return exit; }
    public String getExit_description() { return exit_description; }
    public String getStr_yes() { return str_yes; }
    public String getNo() { return no; }
    public String getOk() { return ok; }
    public String getCancel() { return cancel; }
    public String getLive_tv() { return live_tv; }
    public String getMovies() { return movies; }
    public String getSeries() { return series; }
    public String getSearch() { return search; }
    public String getChange_playlist() { return change_playlist; }
    public String getLast_added_movies() { return last_added_movies; }
    public String getFavorite_channels() { return favorite_channels; }
    public String getPlay() { return play; }
    public String getNo_channels() { return no_channels; }
    public String getNo_movies() { return no_movies; }
    public String getNo_series() { return no_series; }
    public String getInstall_external_player() { return install_external_player; }
    public String getWant_external_player() { return want_external_player; }
}
