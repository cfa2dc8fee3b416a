/*
 * Runs the home screen for a logged-in playlist: the top menu, a row of recent movies, a grid of
 * favorite channels, the last watched movie's details and a clock. onCreate reads the preferences,
 * decides M3U or XC mode, fills each section from the local database in a fixed order, then checks
 * the playlist expiry date and may show a warning or an expired dialog. Sub-screens opened through
 * someActivityResultLauncher return a "type" extra, and handleActivityResult uses it to refresh
 * only the matching section. dispatchKeyEvent routes D-pad moves between the top buttons, the
 * channel grid, the menu and the movie row. The is_m3u flag decides throughout whether stored URLs
 * and category names are used, or server-built URLs and category ids.
 */
package com.welvonor.vu.player.player.mod.p006xc.activities;

import common.AppConstants;
import common.HomeMenuModel;
import data.ApiServiceFactory;
import data.DatabaseManager;
import utils.AppUtils;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.mod.xc.adapter.XCHomeLiveRecyclerAdapter;
import com.welvonor.vu.player.player.mod.xc.adapter.XCHomeVodRecyclerAdapter;
import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.mod.xc.model.MovieInfoResponse;
import com.welvonor.vu.player.player.mod.xc.model.MovieModel;
import com.welvonor.vu.player.player.mod.xc.model.ServerModel;
import com.welvonor.vu.player.player.parent.ClerarFragment;
import com.welvonor.vu.player.player.parent.adapter.MenuRecyclerAdapter;
import com.welvonor.vu.player.player.parent.apps.BaseActivity;
import com.welvonor.vu.player.player.parent.apps.PurpleApp;
import com.welvonor.vu.player.player.parent.dialogfragment.AccountDlgFragment;
import com.welvonor.vu.player.player.parent.dialogfragment.ExitDlgFragment;
import com.welvonor.vu.player.player.parent.dialogfragment.ExpirationWarningDialogFragment;
import com.welvonor.vu.player.player.parent.dialogfragment.PlaylistExpiredDialogFragment;
import com.welvonor.vu.player.player.parent.helper.AppHelper;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;
import com.welvonor.vu.player.player.parent.parentmodel.EPGChannel;
import com.welvonor.vu.player.player.parent.parentmodel.WordModels;
import com.welvonor.vu.player.player.parent.view.LiveHorizontalGridView;
import com.welvonor.vu.player.player.parent.view.LiveVerticalGridView;
import com.makeramen.roundedimageview.RoundedImageView;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks and focus changes on the top buttons and handles the expired-playlist
 * dialog's two actions. All list callbacks are Kotlin Function3 lambdas, so they return
 * Unit.INSTANCE.
 */
public class XCHomeActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, PlaylistExpiredDialogFragment.PlaylistExpiredListener {

    /**
     * Leanback grid views on TV devices; on other devices initView gives them standard
     * RecyclerView layout managers.
     */
    public LiveHorizontalGridView recycler_home, recycler_movie;
    public LiveVerticalGridView recycler_channels;

    public TextView txt_name, txt_year, txt_duration, txt_genre, txt_description, txt_play;
    public TextView txt_last_movie, txt_fav_channels, txt_time;
    public RelativeLayout btn_play;
    public ImageButton btn_account, btn_setting, btn_reload;
    public RoundedImageView image_movie;
    private ExpirationWarningDialogFragment expirationWarningDialogFragment;

    public GifImageView progress_bar;
    public ScrollView scrollView;

    /**
     * Up to 20 movies from the "all" query, with excluded categories skipped; empty when the
     * database has none.
     */
    public List<MovieModel> homeMovies;
    public List<HomeMenuModel> homeMenuList;
    /**
     * Raw favorite query result; dispatchKeyEvent uses its size to decide whether D-pad up from
     * the menu can enter the channel grid.
     */
    public RealmResults<EPGChannel> favoriteChannels;
    /**
     * At most 9 favorites, one 3-column grid of three rows; the key handling does its row and
     * column arithmetic against this size.
     */
    public List<EPGChannel> homeChannels = new ArrayList<>();
    /**
     * Reassigned while the menu is built and left holding the live categories, which
     * getCategoryPosition and getChannelPosition index into.
     */
    public List<CategoryModel> categoryModels;

    public XCHomeVodRecyclerAdapter vodRecyclerAdapter;
    public XCHomeLiveRecyclerAdapter liveRecyclerAdapter;
    public MenuRecyclerAdapter menuRecyclerAdapter;

    public PreferenceHelper preferenceHelper;
    public ExitDlgFragment exitDlgFragment;
    public WordModels wordModels = new WordModels();

    /**
     * Resume entry shown in the details area, or the first home movie when there is no resume
     * history; null when both are empty.
     */
    public MovieModel last_watched_movie;
    private PlaylistExpiredDialogFragment playlistExpiredDialogFragment;

    /**
     * Grid index last reported by the channel adapter, whether the item was pressed or only
     * selected. Row is index / 3 and column is index % 3; for index 5 that is row 1, column 2.
     */
    public int focus_channel_pos = 0;
    /**
     * True for every login type other than "xc", compared without case; set in onCreate before any
     * database query reads it.
     */
    public boolean is_m3u = false;
    public ActivityResultLauncher<Intent> someActivityResultLauncher;
    public MovieInfoResponse movieInfoResponse;
    /**
     * Playback URL built by the latest playLastMovie call and handed to whichever external player
     * is chosen.
     */
    public String vod_url = "";

    @Override
    public void onClick(View v) {
        // Settings goes through the result launcher so its "setting" result can rebuild the menu;
        // play does nothing until a last watched movie exists.
        if (v.getId() == R.id.btn_account) {
            showAccountDlgFragment();
        } else if (v.getId() == R.id.btn_setting) {
            Intent intent = new Intent(XCHomeActivity.this, XCSettingActivity.class);
            someActivityResultLauncher.launch(intent);
        } else if (v.getId() == R.id.btn_play) {
            if (last_watched_movie != null) {
                playLastMovie();
            }
        } else if (v.getId() == R.id.btn_reload) {
            reloadPortal();
        }
    }

    /**
     * In M3U mode the movie's own URL is played; otherwise a URL is built from the stored server,
     * credentials, stream id and extension. Player type 0 uses the internal player, 1 and 2 use
     * external apps, and any other value does nothing.
     */
    private void playLastMovie() {
        int player_type = preferenceHelper.getPlayerType();
        vod_url = is_m3u ? last_watched_movie.getUrl() : AppHelper.buildPlaybackUrl(preferenceHelper.getServerUrl(), preferenceHelper.getUsername(), preferenceHelper.getPassword(), last_watched_movie.getStream_id(), last_watched_movie.getExtension());
        if (player_type == 0) {
            playMovie();
        } else if (player_type == 1) {
            // The external app is looked up first, so when it is missing the user gets the install
            // prompt rather than a failed launch.
            if (AppUtils.getVlcPlayerInfo(this) != null) {
                externalvlcplayer(vod_url, last_watched_movie.getName());
            } else {
                showExternalPlayerDialog(1);
            }
        } else if (player_type == 2) {
            AppUtils.PlayerInfo externalMX = AppUtils.getMxPlayerInfo(this);
            if (externalMX != null) {
                externalMXplayer(externalMX.packageName, externalMX.className, vod_url);
            } else {
                showExternalPlayerDialog(2);
            }
        }
    }

    /**
     * The order matters: views must exist before setHomeMenuList writes labels, the live adapter
     * must exist before setFavoriteChannels gives it items, and homeMovies must be filled before
     * setLastMovies falls back to it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xchome);

        AppUtils.prepareActivity(this);

        preferenceHelper = new PreferenceHelper(this);
        // Read before preferenceHelper.load(); the result decides between the M3U and XC code
        // paths for the whole screen.
        is_m3u = !preferenceHelper.getLoginType().equalsIgnoreCase("xc");
        preferenceHelper.load();

        applyDynamicImages();

        // AndroidX requires this registration before the activity reaches STARTED, so it stays in
        // onCreate ahead of any launch call.
        someActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        initView();
        setHomeMenuList();

        menuRecyclerAdapter = new MenuRecyclerAdapter(this, homeMenuList, this::onHomeMenuClick);
        recycler_home.setAdapter(menuRecyclerAdapter);
        // Menu item 0 starts selected, so focus lands on the first menu entry.
        recycler_home.setSelectedPosition(0);

        homeMovies = getHomeMovies();

        vodRecyclerAdapter = new XCHomeVodRecyclerAdapter(this, homeMovies, this::onMovieClick);
        recycler_movie.setAdapter(vodRecyclerAdapter);

        // With no movies the row and its title are hidden, and down from the menu points back at
        // the menu, so focus cannot move to a hidden view.
        if (homeMovies == null || homeMovies.size() == 0) {
            recycler_movie.setVisibility(View.GONE);
            txt_last_movie.setVisibility(View.GONE);

            recycler_home.setNextFocusDownId(R.id.recycler_home);
            recycler_channels.setNextFocusDownId(R.id.recycler_home);
        } else {
            recycler_home.setNextFocusDownId(R.id.recycler_movie);

            recycler_movie.setNextFocusUpId(R.id.recycler_home);
        }

        // Starts with an empty list; setFavoriteChannels supplies the real items a few lines
        // below.
        liveRecyclerAdapter = new XCHomeLiveRecyclerAdapter(this, new ArrayList<>(), this::onChannelClick);
        liveRecyclerAdapter.setShowFavorites(true);

        setFavoriteChannels();
        setLastMovies();
        // Both checks wrap everything in try/catch, so a bad stored login or date cannot stop the
        // screen from opening.
        checkAndShowPlaylistExpired();
        checkAndShowExpirationWarning();
    }

    /**
     * Runs once per stored flag: the flag is set before the dialog is shown, so the warning is not
     * repeated on later launches.
     */
    private void checkAndShowExpirationWarning() {
        if (preferenceHelper.isExpirationWarningShown()) {
            return;
        }
        try {
            LoginModel loginModel = preferenceHelper.getUserInfo();
            // An expiry of 0 or a missing one is skipped here, so accounts without a date get no
            // warning.
            if (loginModel == null || loginModel.getExp_date() == null || loginModel.getExp_date() == 0) {
                return;
            }

            // The stored expiry is in seconds. Integer division truncates toward zero: 60 hours
            // ahead gives 2 days and warns, 80 hours gives 3 and does not, and 12 hours past gives
            // 0, which still passes the range check.
            long expDateMillis = loginModel.getExp_date() * 1000L;
            long currentDateMillis = new Date().getTime();
            long daysUntilExpiration = (expDateMillis - currentDateMillis) / (24 * 60 * 60 * 1000);

            // Warn only during the last days before the playlist expires
            if (daysUntilExpiration >= 0 && daysUntilExpiration <= 2) {
                // Fixed placeholder text, kept when neither the app info nor the server model has
                // a support contact.
                String contactNumber = "Não disponível";

                // Support contact from the app info wins; the server model's support value is used
                // only when the app info one is null or empty.
                AppInfoModel appInfo = preferenceHelper.getAppInfo();
                if (appInfo != null && appInfo.getSupport() != null && !appInfo.getSupport().isEmpty()) {
                    contactNumber = appInfo.getSupport();
                } else {
                    ServerModel serverModel = preferenceHelper.getServerModel();
                    if (serverModel != null && serverModel.getSupport() != null && !serverModel.getSupport().isEmpty()) {
                        contactNumber = serverModel.getSupport();
                    }
                }

                final String contactInfo = contactNumber;

                String expDate = AppUtils.formatExpDate(loginModel.getExp_date());
                preferenceHelper.setExpirationWarningShown(true);

                FragmentManager fragmentManager = getSupportFragmentManager();
                expirationWarningDialogFragment = ExpirationWarningDialogFragment.newInstance(expDate, contactInfo);
                expirationWarningDialogFragment.show(fragmentManager, "fragment_expiration_warning");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the expired dialog whenever the current time is past the stored expiry, on every
     * onCreate. It is not limited by a shown-once flag like the warning.
     */
    private void checkAndShowPlaylistExpired() {
        try {
            LoginModel loginModel = preferenceHelper.getUserInfo();
            // Unlike the warning, an expiry of 0 is not skipped, so it becomes time 0 and counts
            // as already past.
            if (loginModel == null || loginModel.getExp_date() == null) {
                return;
            }

            long expDateMillis = loginModel.getExp_date() * 1000L;
            long currentDateMillis = new Date().getTime();

            if (currentDateMillis > expDateMillis) {
                String expDate = AppUtils.formatExpDate(loginModel.getExp_date());
                String contactNumber = "Não disponível";

                AppInfoModel appInfo = preferenceHelper.getAppInfo();
                if (appInfo != null && appInfo.getSupport() != null && !appInfo.getSupport().isEmpty()) {
                    contactNumber = appInfo.getSupport();
                } else {
                    ServerModel serverModel = preferenceHelper.getServerModel();
                    if (serverModel != null && serverModel.getSupport() != null && !serverModel.getSupport().isEmpty()) {
                        contactNumber = serverModel.getSupport();
                    }
                }

                // Username and device address fall back to "N/A" so the dialog never gets an empty
                // field.
                String usernameM3U = preferenceHelper.getUsername();
                if (usernameM3U == null || usernameM3U.isEmpty()) {
                    usernameM3U = "N/A";
                }

                String macAddress = AppUtils.getMacAddress(this);
                if (macAddress == null || macAddress.isEmpty()) {
                    macAddress = "N/A";
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                playlistExpiredDialogFragment = PlaylistExpiredDialogFragment.newInstance(expDate, contactNumber, usernameM3U, macAddress);
                playlistExpiredDialogFragment.show(fragmentManager, "fragment_playlist_expired");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds every view and wires the listeners. It then branches on TV versus touch devices for
     * list layout and focus behavior, starts the clock, and gives focus to the menu.
     */
    private void initView() {
        // Transparent backdrop page with scripts enabled, loaded into the web view behind the
        // content.
        WebView web_backdrop = findViewById(R.id.md_username);
        String url = "https://backdrop.example/apps/14/api/backdrop.php";
        web_backdrop.loadUrl(url);
        web_backdrop.setBackgroundColor(Color.TRANSPARENT);
        web_backdrop.getSettings().setJavaScriptEnabled(true);
        // The web view takes no focus or clicks, so D-pad navigation never stops on it.
        web_backdrop.setFocusable(false);
        web_backdrop.setFocusableInTouchMode(false);
        web_backdrop.setClickable(false);
        web_backdrop.setLongClickable(false);

        progress_bar = findViewById(R.id.progress_bar);
        scrollView = findViewById(R.id.scrollView);
        recycler_home = findViewById(R.id.recycler_home);
        recycler_home.setNextFocusUpId(R.id.btn_setting);
        recycler_movie = findViewById(R.id.recycler_movie);
        recycler_channels = findViewById(R.id.recycler_channels);
        txt_last_movie = findViewById(R.id.txt_last_movies);
        txt_fav_channels = findViewById(R.id.txt_fav_channels);
        txt_time = findViewById(R.id.txt_time);
        txt_name = findViewById(R.id.txt_name);
        txt_year = findViewById(R.id.txt_year);
        txt_duration = findViewById(R.id.txt_duration);
        txt_genre = findViewById(R.id.txt_genre);
        txt_description = findViewById(R.id.txt_description);
        txt_play = findViewById(R.id.txt_play);
        image_movie = findViewById(R.id.image_movie);
        btn_play = findViewById(R.id.btn_play);
        btn_account = findViewById(R.id.btn_account);
        btn_setting = findViewById(R.id.btn_setting);
        btn_reload = findViewById(R.id.btn_reload);

        btn_account.setOnFocusChangeListener(this);
        btn_setting.setOnFocusChangeListener(this);
        btn_reload.setOnFocusChangeListener(this);
        btn_account.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        btn_reload.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        recycler_home.setSelectedPosition(0);

        if (AppHelper.isTvDevice(this)) {
            // Only the currently selected item of each list keeps the selected state
            recycler_home.setPreserveFocusAfterLayout(true);
            // One-element arrays let the anonymous listeners swap the remembered view, since
            // captured locals must be effectively final. Each listener clears the selected flag on
            // the old item and sets it on the new one.
            final View[] homeSelected = {null};
            recycler_home.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    if (homeSelected[0] != null) {
                        homeSelected[0].setSelected(false);
                    }
                    homeSelected[0] = child.itemView;
                    homeSelected[0].setSelected(true);
                }
            });

            // No wrap-around in the movie row, so moving right past the last movie stops there.
            recycler_movie.setLoop(false);
            recycler_movie.setPreserveFocusAfterLayout(true);
            final View[] movieSelected = {null};
            recycler_movie.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    if (movieSelected[0] != null) {
                        movieSelected[0].setSelected(false);
                    }
                    movieSelected[0] = child.itemView;
                    movieSelected[0].setSelected(true);
                }
            });

            // Three columns, matching the % 3 and < 3 checks in dispatchKeyEvent and the 9-item
            // cap in setFavoriteChannels.
            recycler_channels.setNumColumns(3);
            recycler_channels.setPreserveFocusAfterLayout(true);
            final View[] channelSelected = {null};
            recycler_channels.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    if (channelSelected[0] != null) {
                        channelSelected[0].setSelected(false);
                    }
                    channelSelected[0] = child.itemView;
                    channelSelected[0].setSelected(true);
                }
            });
        } else {
            recycler_home.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            recycler_channels.setLayoutManager(new GridLayoutManager(this, 3));
            recycler_movie.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }

        // Starts the clock loop: the runnable updates the time at once, then re-posts itself every
        // 10 seconds until onDestroy removes it.
        handler.post(mUpdateTimeRunnable);

        // Nothing here loads data in the background, so the spinner is hidden straight away.
        progress_bar.setVisibility(View.GONE);
        recycler_home.requestFocus();
    }

    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        if (view.getId() == R.id.btn_account) {
            if (!hasfocus) {
                btn_account.setScaleY(0.9f);
                btn_account.setScaleX(0.9f);
                btn_account.setColorFilter(getResources().getColor(R.color.text_color));
            } else {
                btn_account.setScaleX(1.0f);
                btn_account.setScaleY(1.0f);
                btn_account.setColorFilter(getResources().getColor(R.color.white));
            }
        } else if (view.getId() == R.id.btn_setting) {
            if (!hasfocus) {
                btn_setting.setScaleY(0.9f);
                btn_setting.setScaleX(0.9f);
                btn_setting.setColorFilter(getResources().getColor(R.color.text_color));
            } else {
                btn_setting.setScaleX(1.0f);
                btn_setting.setScaleY(1.0f);
                btn_setting.setColorFilter(getResources().getColor(R.color.white));
            }
        } else if (view.getId() == R.id.btn_reload) {
            if (!hasfocus) {
                btn_reload.setScaleY(0.9f);
                btn_reload.setScaleX(0.9f);
                btn_reload.setColorFilter(getResources().getColor(R.color.text_color));
            } else {
                btn_reload.setScaleX(1.0f);
                btn_reload.setScaleY(1.0f);
                btn_reload.setColorFilter(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Targets the given package and activity directly and tags the data as an HLS playlist. A
     * missing activity is swallowed, so nothing happens in that case.
     */
    private void externalMXplayer(String package_Name, String class_Name, String vod_url) {
        try {
            Uri videoUri = Uri.parse(vod_url);
            Intent mxPlayerIntent = new Intent(Intent.ACTION_VIEW);
            mxPlayerIntent.setPackage(package_Name);
            mxPlayerIntent.setClassName(package_Name, class_Name);
            mxPlayerIntent.setDataAndType(videoUri, "application/x-mpegURL");
            startActivity(mxPlayerIntent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Opens the URL in the external player package with a generic video type. Normalizing
     * lowercases the URI scheme and MIME type; NEW_TASK starts the player in its own task.
     */
    private void externalvlcplayer(String url, String name) {
        Uri videoUri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage("org.videolan.vlc");
        i.setDataAndTypeAndNormalize(videoUri, "video/*");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Not cancelable, so only OK, which opens the store listing for that player type, or Cancel
     * closes it.
     */
    private void showExternalPlayerDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(XCHomeActivity.this);
        builder.setTitle(wordModels.getInstall_external_player());
        builder.setMessage(wordModels.getWant_external_player());
        builder.setCancelable(false);
        builder.setPositiveButton(wordModels.getOk(), (dialog, which) -> {
            onExternalPlayerStoreClick(type, dialog, which);
        });
        builder.setNegativeButton(wordModels.getCancel(), (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears the stored last-update time, then restarts at the main activity. CLEAR_TOP drops
     * activities above it in the stack, and this one finishes itself.
     */
    private void reloadPortal() {
        progress_bar.setVisibility(View.VISIBLE);
        preferenceHelper.setLastUpdate(0L);
        Intent intent = new Intent(XCHomeActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Picks the newest entry from the resume category, or the first home movie, and fills the
     * details area. XC logins fetch full details from the server; M3U logins just clear the detail
     * fields.
     */
    private void setLastMovies() {
        RealmResults<MovieModel> movieModels = DatabaseManager.getInstance().getMovies(new CategoryModel("resume_id", "Recent"), "", is_m3u, 0);
        if (movieModels != null && movieModels.size() != 0) {
            last_watched_movie = movieModels.get(0);
        } else {
            if (homeMovies != null && homeMovies.size() > 0) {
                last_watched_movie = homeMovies.get(0);
            } else {
                last_watched_movie = null;
            }
        }

        if (last_watched_movie != null) {
            txt_name.setText(last_watched_movie.getName());
            if (is_m3u) {
                setNoDescriptionData();
            } else {
                getMovieInfo();
            }
        }

        // The play button is hidden and made non-focusable on every call, leaving the three top
        // buttons as the focus targets above the lists.
        btn_play.setVisibility(View.GONE);
        btn_play.setFocusable(false);
        btn_play.setClickable(false);

        btn_account.setFocusable(true);
        btn_setting.setFocusable(true);
        btn_reload.setFocusable(true);

        recycler_home.requestFocus();
    }

    /**
     * The description is taken from the on-screen text, so it is whatever getMovieInfo managed to
     * load, or empty.
     */
    private void playMovie() {
        Intent intent = new Intent(this, XCMoviePlayerActivity.class);
        intent.putExtra("name", last_watched_movie.getName());
        intent.putExtra("stream_id", last_watched_movie.getStream_id());
        intent.putExtra("description", txt_description.getText().toString());
        startActivity(intent);
    }

    /**
     * Copies the favorites into a plain list capped at 9; for example, 14 favorites show items 0
     * to 8. With none, the grid is hidden and down from the top buttons goes straight to the menu.
     */
    private void setFavoriteChannels() {
        favoriteChannels = DatabaseManager.getInstance().getChannels(new CategoryModel("fav_id", "Favorite"), "", is_m3u, 0);
        if (favoriteChannels.size() > 9) {
            homeChannels = new ArrayList<>(favoriteChannels).subList(0, 9);
        } else {
            homeChannels = new ArrayList<>(favoriteChannels);
        }
        // setItems must come before setAdapter, so the grid is attached with its final list.
        liveRecyclerAdapter.setItems(homeChannels);
        recycler_channels.setAdapter(liveRecyclerAdapter);

        if (homeChannels.size() == 0) {
            recycler_channels.setVisibility(View.GONE);
            btn_account.setNextFocusDownId(R.id.recycler_home);
            btn_setting.setNextFocusDownId(R.id.recycler_home);
            btn_reload.setNextFocusDownId(R.id.recycler_home);
        } else {
            recycler_channels.setVisibility(View.VISIBLE);
            btn_account.setNextFocusDownId(R.id.recycler_channels);
            btn_setting.setNextFocusDownId(R.id.recycler_channels);
            btn_reload.setNextFocusDownId(R.id.recycler_channels);
            recycler_channels.setNextFocusLeftId(R.id.btn_setting);
        }
        recycler_home.requestFocus();
    }

    /**
     * Builds the menu in a fixed order. Live, movies and series appear only when their filtered
     * category list is not empty; search, change playlist and exit are always added. With no
     * series categories the menu is live, movies, search, change playlist, exit.
     */
    private void setHomeMenuList() {
        wordModels = AppHelper.getWordModels(this);
        homeMenuList = new ArrayList<>();

        // Each load call fills the matching PurpleApp filter list, which is read on the next line,
        // so the calls must stay paired this way.
        AppConstants.loadLiveCategories(preferenceHelper.getLiveFilter(), this);
        categoryModels = PurpleApp.live_categories_filter;

        if (categoryModels.size() > 0) {
            HomeMenuModel liveModel = new HomeMenuModel(wordModels.getLive_tv(), R.drawable.tv_icon, "live");
            homeMenuList.add(liveModel);
        }

        AppConstants.loadVodCategories(preferenceHelper.getVodFilter(), this);
        categoryModels = PurpleApp.vod_categories_filter;

        if (categoryModels.size() > 0) {
            HomeMenuModel movieModel = new HomeMenuModel(wordModels.getMovies(), R.drawable.vod_icon, "vod");
            homeMenuList.add(movieModel);
        }

        AppConstants.loadSeriesCategories(preferenceHelper.getSeriesFilter(), this);
        categoryModels = PurpleApp.series_categories_filter;
        if (categoryModels.size() > 0) {
            HomeMenuModel seriesModel = new HomeMenuModel(wordModels.getSeries(), R.drawable.series_icon, "series");
            homeMenuList.add(seriesModel);
        }

        // Points back at the live categories, the list that channel clicks later search by name or
        // id.
        categoryModels = PurpleApp.live_categories_filter;

        HomeMenuModel searchModel = new HomeMenuModel(wordModels.getSearch(), R.drawable.ic_search, "search");
        homeMenuList.add(searchModel);

        HomeMenuModel changePlaylistModel = new HomeMenuModel(wordModels.getChange_playlist(), R.drawable.change_m3u_icon, "change_playlist");
        homeMenuList.add(changePlaylistModel);

        HomeMenuModel exitModel = new HomeMenuModel(wordModels.getExit(), R.drawable.ic_exit, "exit");
        homeMenuList.add(exitModel);

        // Section titles and the play label are set here, so a "setting" result that reloads the
        // words also refreshes them.
        txt_last_movie.setText(wordModels.getLast_added_movies());
        txt_fav_channels.setText(wordModels.getFavorite_channels());
        txt_play.setText(wordModels.getPlay());
    }

    /**
     * Filters the newest movies from the "all" category: M3U entries by keywords in the category
     * name, XC entries by a set of excluded category ids.
     */
    private List<MovieModel> getHomeMovies() {
        List<MovieModel> movieModels = new ArrayList<>();
        RealmResults<MovieModel> models = DatabaseManager.getInstance().getMovies(new CategoryModel("all_id", "All"), "", is_m3u, 1);
        int max = Math.min(models.size(), 20);
        // Excluded entries do not count toward the cap of 20, so the loop also stops when the
        // results run out. With 25 results and none excluded, items 0 to 19 are returned.
        for (int i = 0; movieModels.size() < max && i < models.size(); i++) {
            MovieModel movieModel = models.get(i);
            if (is_m3u) {
                if (containsAdult(movieModel.getCategory_name())) {
                    continue;
                }
            } else {
                if (AppConstants.excludedVodIds.contains(movieModel.getCategory_id())) {
                    continue;
                }
            }
            movieModels.add(movieModel);
        }
        return movieModels;
    }

    /**
     * Case-insensitive substring test; "Adult Films" matches, while null and names without any of
     * the keywords do not.
     */
    private static boolean containsAdult(String name){
        if (name == null) return false;
        String lower = name.toLowerCase();
        return lower.contains("xxx") || lower.contains("adult") || lower.contains("porn");
    }

    /**
     * Fills the detail fields from the server's movie info. A release date of "2019-05-04" becomes
     * "-  2019". Any exception here, for example from a null cover value, is caught in
     * getMovieInfo's callback, which then clears the fields.
     */
    private void setModelInfo() {
        txt_description.setText(movieInfoResponse.getInfo().getDescription());
        if (movieInfoResponse.getInfo().getReleasedate() != null && !movieInfoResponse.getInfo().getReleasedate().isEmpty()) {
            txt_year.setText("-  " + AppUtils.convertDateFormat("yyyy-MM-dd", "yyyy", movieInfoResponse.getInfo().getReleasedate()));
        }
        txt_duration.setText(movieInfoResponse.getInfo().getDuration());
        if (movieInfoResponse.getInfo().getGenre() != null && !movieInfoResponse.getInfo().getGenre().isEmpty()) {
            txt_genre.setText("-  " + movieInfoResponse.getInfo().getGenre());
        }
        if (!movieInfoResponse.getInfo().getCover_big().isEmpty()) {
            com.bumptech.glide.Glide.with(getApplicationContext()).load(movieInfoResponse.getInfo().getCover_big()).into(image_movie);
        }
    }

    /**
     * Used for M3U movies and failed lookups; the name set by setLastMovies stays visible.
     */
    private void setNoDescriptionData() {
        txt_duration.setText("");
        txt_year.setText("");
        txt_genre.setText("");
        txt_description.setText("");
    }

    /**
     * Created on the thread that builds the activity, so posted runnables run there and may touch
     * views.
     */
    public Handler handler = new Handler();

    private final Runnable mUpdateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            handler.postDelayed(this, 10000L);
        }
    };

    /**
     * Removing the pending runnable stops the 10-second loop from updating a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(mUpdateTimeRunnable);
        super.onDestroy();
    }

    /**
     * The pattern comes from AppHelper, so it can be a 12- or 24-hour format without changes here.
     */
    private void updateTime() {
        SimpleDateFormat timeFormat = new SimpleDateFormat(AppHelper.getTimeFormat(this));
        String time = timeFormat.format(new Date());
        txt_time.setText(time);
    }

    /**
     * Only RESULT_OK with a "type" extra does anything; the type is compared in lower case, and
     * unknown types or a null type are ignored. "live" refreshes favorites, "movie" refreshes the
     * last movie, and "setting" rebuilds the menu.
     */
    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                String type = data.getStringExtra("type");
                if (type == null)
                    return;
                switch (type.toLowerCase()) {
                    case "live": {
                        setFavoriteChannels();
                        break;
                    }
                    case "movie": {
                        scrollView.smoothScrollTo(0, -100);
                        setLastMovies();
                        break;
                    }
                    case "setting": {
                        // The adapter keeps its own item list, so the rebuilt menu has to be
                        // handed to it again.
                        setHomeMenuList();
                        menuRecyclerAdapter.setItems(homeMenuList);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showExitDlgFragment();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (recycler_movie.hasFocus()) {
                    scrollView.smoothScrollTo(0, -100);
                    recycler_home.requestFocus();
                    return true;
                } else if (recycler_home.hasFocus()) {
                    if (favoriteChannels != null && favoriteChannels.size() > 0) {
                        liveRecyclerAdapter.setShowFavorites(false);
                        recycler_channels.requestFocus();
                    } else {
                        btn_setting.requestFocus();
                    }
                    return true;
                } else if (recycler_channels.hasFocus() && focus_channel_pos < 3) {
                    // These buttons are made focusable again before focus is requested, so the
                    // request cannot be refused.
                    btn_account.setFocusable(true);
                    btn_setting.setFocusable(true);
                    btn_reload.setFocusable(true);

                    btn_account.requestFocus();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if ((btn_account.hasFocus() || btn_setting.hasFocus() || btn_reload.hasFocus()) && homeChannels.size() > 0) {
                    liveRecyclerAdapter.setShowFavorites(false);
                    recycler_channels.requestFocus();
                    return true;
                } else if (recycler_channels.hasFocus() && focus_channel_pos > homeChannels.size() - 4) {
                    // Last row of the channel grid: move down to the menu
                    liveRecyclerAdapter.setShowFavorites(true);
                    recycler_home.requestFocus();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Positions 0, 3 and 6 are the left column of the 3-column grid, so left from
                // there jumps to settings.
                if (recycler_channels.hasFocus() && focus_channel_pos % 3 == 0) {
                    btn_setting.requestFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The position is recorded on every call, whether the item is pressed or only selected,
     * because dispatchKeyEvent needs it; a null position counts as 0. A press opens the live
     * screen at the favorites category position 2 when a favorite category exists. Otherwise the
     * channel's own category is looked up and the channel index is found within it.
     */
    private Unit onChannelClick(EPGChannel epgChannel, Integer position, Boolean isItemPressed) {
        if (position != null) {
            focus_channel_pos = position;
        } else {
            focus_channel_pos = 0;
        }

        if (isItemPressed) {
            if (isHasFavoriteCategory()) {
                Intent intent = new Intent(this, XCLiveActivity.class);
                intent.putExtra("category_pos", 2);
                intent.putExtra("channel_pos", position);
                someActivityResultLauncher.launch(intent);
            } else {
                int cat_pos = getCategoryPosition(epgChannel.getCategory_name(), epgChannel.getCategory_id());
                Intent intent = new Intent(this, XCLiveActivity.class);
                intent.putExtra("category_pos", cat_pos);
                intent.putExtra("channel_pos", getChannelPosition(cat_pos, epgChannel.getName()));
                someActivityResultLauncher.launch(intent);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * XC movies carry only a category id, so the name is looked up among the VOD categories; M3U
     * movies already carry a name.
     */
    private Unit onMovieClick(MovieModel movieModel, Integer integer, Boolean isItemPressed) {
        if (isItemPressed) {
            Intent intent = new Intent(this, XCMovieInfoActivity.class);
            intent.putExtra("name", movieModel.getName());
            intent.putExtra("stream_id", movieModel.getStream_id());
            intent.putExtra("category_name", is_m3u ? movieModel.getCategory_name() : getMovieCategoryName(movieModel.getCategory_id()));
            someActivityResultLauncher.launch(intent);
        }
        return Unit.INSTANCE;
    }

    /**
     * Ignores selection-only callbacks and null actions. Live, movies and series first check the
     * database and show a toast when it is empty. Series and search use startActivity, so
     * returning from them sends no result to handleActivityResult.
     */
    private Unit onHomeMenuClick(HomeMenuModel homeMenuModel, Integer integer, Boolean isItemPressed) {
        if (!isItemPressed)
            return Unit.INSTANCE;

        String action = homeMenuModel.getAction();
        if (action == null)
            return Unit.INSTANCE;

        switch (action) {
            case "live": {
                if (DatabaseManager.getInstance().countChannels() <= 0) {
                    Toast.makeText(this, wordModels.getNo_channels(), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(this, XCLiveActivity.class);
                // -1 is passed as the category position when the live screen is opened from the
                // menu.
                intent.putExtra("category_pos", -1);
                someActivityResultLauncher.launch(intent);
                break;
            }
            case "vod": {
                if (DatabaseManager.getInstance().countMovies() <= 0) {
                    Toast.makeText(this, wordModels.getNo_movies(), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(this, XCMovieActivity.class);
                someActivityResultLauncher.launch(intent);
                break;
            }
            case "series": {
                if (DatabaseManager.getInstance().countSeries() <= 0) {
                    Toast.makeText(this, wordModels.getNo_series(), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(this, XCSeriesActivity.class);
                startActivity(intent);
                break;
            }
            case "search": {
                Intent intent = new Intent(this, XCSearchActivity.class);
                startActivity(intent);
                break;
            }
            // setStop(true) is called before the clearing dialog is shown.
            case "change_playlist":
                setStop(true);
                showClerarFragment();
                break;
            case "exit":
                showExitDlgFragment();
                break;
        }

        return Unit.INSTANCE;
    }

    /**
     * M3U matches on the category name and XC on the id, both without case, in the live category
     * list left by setHomeMenuList. When nothing matches, 2 is returned.
     */
    private int getCategoryPosition(String category_name, String category_id) {
        if (is_m3u) {
            for (int i = 0; i < categoryModels.size(); i++) {
                if (categoryModels.get(i).getName().equalsIgnoreCase(category_name)) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < categoryModels.size(); i++) {
                if (categoryModels.get(i).getId().equalsIgnoreCase(category_id)) {
                    return i;
                }
            }
        }
        return 2;
    }

    /**
     * Queries the category's channels again and returns the first name match, ignoring case, or 0
     * when the channel is not found.
     */
    private int getChannelPosition(int cat_pos, String channel_name) {
        RealmResults<EPGChannel> channels = DatabaseManager.getInstance().getChannels(categoryModels.get(cat_pos), "", is_m3u, 0);
        for (int i = 0; i < channels.size(); i++) {
            if (channel_name.equalsIgnoreCase(channels.get(i).getName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Linear search of the filtered VOD categories; an id that is not found gives "All".
     */
    private String getMovieCategoryName(String category_id) {
        List<CategoryModel> vod_categories_filter = PurpleApp.vod_categories_filter;
        for (CategoryModel categoryModel : vod_categories_filter) {
            if (category_id.equalsIgnoreCase(categoryModel.getId())) {
                return categoryModel.getName();
            }
        }
        return "All";
    }

    /**
     * Asynchronous Retrofit call, which on Android delivers its callbacks on the main thread, so
     * they may update views. An unsuccessful response or empty body leaves the fields as they
     * were; a network failure clears them.
     */
    private void getMovieInfo() {
        Call<MovieInfoResponse> call = ApiServiceFactory.create(preferenceHelper.getServerUrl()).getVodInfo(preferenceHelper.getUsername(), preferenceHelper.getPassword(), last_watched_movie.getStream_id());
        call.enqueue(new Callback<MovieInfoResponse>() {
            @Override
            public void onResponse(Call<MovieInfoResponse> call, Response<MovieInfoResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    movieInfoResponse = response.body();
                    try {
                        setModelInfo();
                    } catch (Exception e) {
                        setNoDescriptionData();
                    }
                }
            }

            @Override
            public void onFailure(Call<MovieInfoResponse> call, Throwable t) {
                setNoDescriptionData();
            }
        });
    }

    /**
     * Reloads the live filter on each call, so a favorite category added in settings is seen
     * without rebuilding the menu.
     */
    private boolean isHasFavoriteCategory() {
        AppConstants.loadLiveCategories(preferenceHelper.getLiveFilter(), this);
        for (CategoryModel categoryModel : PurpleApp.live_categories_filter) {
            if (categoryModel.getId().equalsIgnoreCase("fav_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works as a toggle: if the account dialog is already attached under its tag it is removed,
     * otherwise a new one is shown.
     */
    private void showAccountDlgFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment dialogFragment = fragmentManager.findFragmentByTag("fragment_account");
        if (dialogFragment == null) {
            AccountDlgFragment.newInstance(this).show(fragmentManager, "fragment_account");
        } else {
            fragmentTransaction.remove(dialogFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Always shows a fresh dialog. executePendingTransactions applies the removal at once, so the
     * tag is free before the new dialog is shown under it.
     */
    private void showClerarFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment dialogFragment = fragmentManager.findFragmentByTag("fragment_clear_all");
        if (dialogFragment != null) {
            fragmentTransaction.remove(dialogFragment);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        ClerarFragment clerarFragment = ClerarFragment.newInstance();
        clerarFragment.show(fragmentManager, "fragment_clear_all");
    }

    /**
     * Also a toggle: pressing back while the exit dialog is present removes it.
     */
    private void showExitDlgFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag("fragment_exit");
        if (dialogFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(dialogFragment);
            transaction.commitAllowingStateLoss();
        } else {
            exitDlgFragment = ExitDlgFragment.newInstance(wordModels.getExit(), wordModels.getExit_description(), wordModels.getStr_yes(), wordModels.getNo());
            exitDlgFragment.setListener(new ExitDlgFragment.ExitListener() {
                @Override
                public void onCancel() {
                }

                // finishAffinity closes this task's activities, then System.exit ends the process.
                @Override
                public void onConfirm() {
                    finishAffinity();
                    System.exit(0);
                }
            });
            exitDlgFragment.show(fragmentManager, "fragment_exit");
        }
    }

    /**
     * Clears the stored credentials and login, with any failure swallowed so navigation still
     * happens. CLEAR_TASK then removes every activity in the task before the main activity starts.
     */
    @Override
    public void onReturnToLoginClick() {
        try {
            preferenceHelper.setUsername("");
            preferenceHelper.setPassword("");
            preferenceHelper.setServerUrl("");
            preferenceHelper.setLastUpdate(0L);
            AppUtils.setCurrentLogin(null);
        } catch (Exception ignored) {
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onUpdateClick() {
        reloadPortal();
    }

    /**
     * Receives the outcome of a playlist reload. Failure shows a toast and the clearing dialog.
     * Success refreshes movies, favorites and the last movie in that order, because setLastMovies
     * falls back to the new homeMovies.
     */
    @Override
    public final void doNextTask(boolean success) {
        progress_bar.setVisibility(View.GONE);
        if (!success) {
            Toast.makeText(this, wordModels.getPlaylist_is_not_working() + "", Toast.LENGTH_SHORT).show();
            showClerarFragment();
            return;
        }
        Toast.makeText(this, wordModels.getPlaylist_reloaded_successfully() + "", Toast.LENGTH_SHORT).show();
        homeMovies = getHomeMovies();
        vodRecyclerAdapter.setItems(homeMovies);
        setFavoriteChannels();
        setLastMovies();
    }

    /**
     * Type 1 and type 2 each open the store listing for one external player; any other type leaves
     * intent null and nothing starts.
     */
    private void onExternalPlayerStoreClick(int type, DialogInterface dialog, int which) {
        Intent intent = null;

        if (type == 1) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc&hl=en_US"));
        } else if (type == 2) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad"));
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
}
