/*
 * Deletes the cached comic files of schedule entries whose expiry has passed, and records each
 * removal in the database. removeExpiredCache opens the store and the comic cache, then walks the
 * expiry list. For each expired item whose cache file exists, it deletes the file, marks the entry
 * with updateScheduleExpire and counts it; it then closes both and returns the count.
 */
package app.stamp;

import android.content.Context;

import java.io.File;
import java.util.List;

import cache.ComicCache;
import app.db.ConanStore;
import app.log.Logger2;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;

abstract public class ExpireItemController {
    public static int removeExpiredCache(Context context) {
        // Runs once before the loop, ahead of every isExpired call.
        ExpireItem.initTodayString();

        ConanStore conanDB = new ConanStore(context);
        ComicCache cache = new ComicCache(context);

        conanDB.openWritable();

        cache.open();

        int removedCache = 0;
        List expireItems = conanDB.getScheduleExpireList();
        if (expireItems != null) {
            Logger2.log("ExpireItemController:期限付き件数=" + expireItems.size());

            for (ExpireItem expireItem : (List<ExpireItem>)expireItems) {
                if (expireItem.isExpired()) {
                    // 期限切れ＞キャッシュを削除する＞データベースから削除する
                    if (deleteComicCache(cache, expireItem)) {
                        conanDB.updateScheduleExpire(expireItem);
                        ++removedCache;
                    }
                }
            }
        }

        Logger2.log("ExpireItemController:期限切れキャッシュ削除=" + removedCache);

        conanDB.close();

        cache.close();

        return removedCache;
    }

    private static boolean deleteComicCache(ComicCache cache, ExpireItem expireItem) {
        ComicData comic = cache.getComic(expireItem.id);
        if (comic != null && comic.cashPath != null) {
            File file = new File(comic.cashPath);
            // Returns true as soon as the file exists, whatever delete() reports.
            if (file.exists()) {
                file.delete();

                return true;
            }
        }

        return false;
    }
}
