package data;

import com.welvonor.vu.player.player.mod.xc.model.MovieModel;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;
import com.welvonor.vu.player.player.parent.parentmodel.EPGChannel;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Keeps in memory, for the whole process, what the loaders fetched: the live, VOD and series
 * categories, the live channels, the movies and the series. Each load replaces all of it with save.
 */
public final class DatabaseManager {
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private volatile List<CategoryModel> liveCategories = Collections.emptyList();
    private volatile List<CategoryModel> vodCategories = Collections.emptyList();
    private volatile List<CategoryModel> seriesCategories = Collections.emptyList();
    private volatile List<EPGChannel> channels = Collections.emptyList();
    private volatile List<MovieModel> movies = Collections.emptyList();
    private volatile List<MovieModel> series = Collections.emptyList();

    // The resume ("resume_id") and favourite ("fav_id") lists; nothing records into them yet.
    private final List<EPGChannel> recentChannels = new ArrayList<>();
    private final List<EPGChannel> favoriteChannels = new ArrayList<>();
    private final List<MovieModel> resumeMovies = new ArrayList<>();
    private final List<MovieModel> favoriteMovies = new ArrayList<>();

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces everything a load fetched; the lists are copied. The resume and favourite lists stay.
     */
    public void save(List<CategoryModel> liveCategories, List<CategoryModel> vodCategories,
                     List<CategoryModel> seriesCategories, List<EPGChannel> channels,
                     List<MovieModel> movies, List<MovieModel> series) {
        this.liveCategories = copy(liveCategories);
        this.vodCategories = copy(vodCategories);
        this.seriesCategories = copy(seriesCategories);
        this.channels = copy(channels);
        this.movies = copy(movies);
        this.series = copy(series);
    }

    public List<CategoryModel> getLiveCategories() {
        return liveCategories;
    }

    public List<CategoryModel> getVodCategories() {
        return vodCategories;
    }

    public List<CategoryModel> getSeriesCategories() {
        return seriesCategories;
    }

    /**
     * The movies of category (see query), with search and sort applied.
     */
    public RealmResults<MovieModel> getMovies(CategoryModel category, String search, boolean is_m3u, int sort) {
        return query(movies, resumeMovies, favoriteMovies, category, search, is_m3u, sort,
                MovieModel::getCategory_id, MovieModel::getCategory_name, MovieModel::getName, MovieModel::getAdded);
    }

    /**
     * The live channels of category (see query), with search and sort applied.
     */
    public RealmResults<EPGChannel> getChannels(CategoryModel category, String search, boolean is_m3u, int sort) {
        return query(channels, recentChannels, favoriteChannels, category, search, is_m3u, sort,
                EPGChannel::getCategory_id, EPGChannel::getCategory_name, EPGChannel::getName, EPGChannel::getAdded);
    }

    public int countChannels() {
        return channels.size();
    }

    public int countMovies() {
        return movies.size();
    }

    public int countSeries() {
        return series.size();
    }

    /**
     * "all_id" takes all items, "resume_id" the recent list, "fav_id" the favourite list; any other
     * category matches the item's category id, or its category name ignoring case when is_m3u. A
     * non-empty search keeps the names that contain it ignoring case. Sort 1 puts the newest "added"
     * (epoch seconds as text, missing counts as 0) first; other values keep the stored order.
     */
    private static <T> RealmResults<T> query(List<T> all, List<T> recent, List<T> favorite, CategoryModel category,
                                             String search, boolean is_m3u, int sort,
                                             Function<T, String> categoryId, Function<T, String> categoryName,
                                             Function<T, String> name, Function<T, String> added) {
        String id = category.getId();
        List<T> source = "all_id".equals(id) ? all : "resume_id".equals(id) ? recent : "fav_id".equals(id) ? favorite : null;
        String needle = search == null ? "" : search.toLowerCase(Locale.ROOT);
        List<T> result = new ArrayList<>();
        for (T item : source != null ? source : all) {
            if (source == null && !(is_m3u ? category.getName().equalsIgnoreCase(categoryName.apply(item))
                    : id.equals(categoryId.apply(item)))) {
                continue;
            }
            String itemName = name.apply(item);
            if (!needle.isEmpty() && (itemName == null || !itemName.toLowerCase(Locale.ROOT).contains(needle))) {
                continue;
            }
            result.add(item);
        }
        if (sort == 1) {
            result.sort(Comparator.comparingLong((T item) -> seconds(added.apply(item))).reversed());
        }
        return new RealmResults<>(result);
    }

    private static long seconds(String added) {
        try {
            return added == null ? 0L : Long.parseLong(added.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static <T> List<T> copy(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
