/*
 * Declares the Retrofit calls on the Xtream player API. Every call sends the username and password
 * as query parameters, and each call except login adds an action that picks what the server
 * returns. Each method only builds a Call, and the caller runs it. Live streams are read as
 * EPGChannel, while both the movie and the series lists are read as MovieModel.
 */
package F1;

import com.welvonor.vu.player.player.mod.xc.model.LoginResponse;
import com.welvonor.vu.player.player.mod.xc.model.MovieInfoResponse;
import com.welvonor.vu.player.player.mod.xc.model.MovieModel;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;
import com.welvonor.vu.player.player.parent.parentmodel.EPGChannel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The Xtream server's player API; paths are relative to the server base, which ends with '/'.
 */
public interface ApiService {
    /**
     * Without an action, the server answers with the login reply, whose user_info and server_info
     * fill LoginResponse.
     */
    @GET("player_api.php")
    Call<LoginResponse> login(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_vod_info")
    Call<MovieInfoResponse> getVodInfo(@Query("username") String username, @Query("password") String password,
                                       @Query("vod_id") String vodId);

    @GET("player_api.php?action=get_live_categories")
    Call<List<CategoryModel>> getLiveCategories(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_vod_categories")
    Call<List<CategoryModel>> getVodCategories(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_series_categories")
    Call<List<CategoryModel>> getSeriesCategories(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_live_streams")
    Call<List<EPGChannel>> getLiveStreams(@Query("username") String username, @Query("password") String password);

    @GET("player_api.php?action=get_vod_streams")
    Call<List<MovieModel>> getVodStreams(@Query("username") String username, @Query("password") String password);

    /**
     * Series come back as MovieModel too, and their series_id lands in stream_id through that
     * model's alternate JSON name.
     */
    @GET("player_api.php?action=get_series")
    Call<List<MovieModel>> getSeries(@Query("username") String username, @Query("password") String password);
}
