/*
 * Keeps one shared pair of lists, episodes and seasons, behind a lazily made singleton. Writers
 * replace items by id; readers get copies of the lists or single items found by linear search.
 * Instance methods lock the instance and the two static methods lock the class, so clearCache only
 * drops the reference: a holder of the old instance keeps its data, and the next getInstance
 * builds an empty one.
 */
package app.stamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;

/**
 * In-memory cache of the anime episodes and seasons, filled by the anime APIs and read by the
 * anime screens. Seasons are kept in id order, so season id N sits at index N-1 when the ids run
 * from 1 without gaps.
 */
public class AnimCacheManager {

    private static AnimCacheManager instance;

    private final List<AnimItem> animItems = new ArrayList<>();
    private final List<AnimSeasonItem> seasonItems = new ArrayList<>();

    /**
     * Creates the instance on first call; the class lock keeps two threads from making two.
     */
    public static synchronized AnimCacheManager getInstance() {
        if (instance == null) {
            instance = new AnimCacheManager();
        }
        return instance;
    }

    public static synchronized void clearCache() {
        instance = null;
    }

    /**
     * Replaces all episodes and seasons.
     */
    public synchronized void setAll(List<AnimItem> animes, List<AnimSeasonItem> seasons) {
        // Both lists are emptied first, so items absent from the new lists are gone. Within the
        // inputs, a later item with a repeated id replaces the earlier one.
        animItems.clear();
        seasonItems.clear();
        for (AnimItem anim : animes) {
            putAnim(anim);
        }
        for (AnimSeasonItem season : seasons) {
            putSeason(season);
        }
    }

    /**
     * Adds or replaces one season and its episodes.
     */
    public synchronized void putSeason(AnimSeasonItem season, List<AnimItem> episodes) {
        // Episodes already cached for this season that are missing from the list stay cached.
        putSeason(season);
        for (AnimItem anim : episodes) {
            putAnim(anim);
        }
    }

    /**
     * Replacing in place keeps an episode's position, and new ones are appended, so episodes stay
     * in first-seen order. Each put scans the list, so setAll with n episodes takes about n
     * squared comparisons.
     */
    private void putAnim(AnimItem anim) {
        for (int i = 0; i < animItems.size(); i++) {
            if (animItems.get(i).id == anim.id) {
                animItems.set(i, anim);
                return;
            }
        }
        animItems.add(anim);
    }

    private void putSeason(AnimSeasonItem season) {
        for (int i = 0; i < seasonItems.size(); i++) {
            if (seasonItems.get(i).id == season.id) {
                // A replaced season has the same id, so the sorted order still holds without a
                // sort.
                seasonItems.set(i, season);
                return;
            }
        }
        seasonItems.add(season);
        // Sorting after each append keeps the id order: ids [1, 3] plus 2 gives [1, 2, 3].
        Collections.sort(seasonItems, new Comparator<AnimSeasonItem>() {
            @Override
            public int compare(AnimSeasonItem a, AnimSeasonItem b) {
                return Integer.compare(a.id, b.id);
            }
        });
    }

    /**
     * Returns a new list, so callers can change it without touching the cache, though the items
     * themselves are shared.
     */
    public synchronized List getAnimItems() {
        return new ArrayList<>(animItems);
    }

    public synchronized List getSeasons() {
        return new ArrayList<>(seasonItems);
    }

    /**
     * Returns null when no episode has this id.
     */
    public synchronized AnimItem getAnim(int id) {
        for (AnimItem anim : animItems) {
            if (anim.id == id) {
                return anim;
            }
        }
        return null;
    }

    public synchronized AnimSeasonItem getSeason(int id) {
        for (AnimSeasonItem season : seasonItems) {
            if (season.id == id) {
                return season;
            }
        }
        return null;
    }

    /**
     * Matches on season_id, keeping cache order. It returns an empty list when no episode belongs
     * to the season.
     */
    public synchronized List getSeasonAnims(int seasonId) {
        List<AnimItem> list = new ArrayList<>();
        for (AnimItem anim : animItems) {
            if (anim.season_id == seasonId) {
                list.add(anim);
            }
        }
        return list;
    }
}
