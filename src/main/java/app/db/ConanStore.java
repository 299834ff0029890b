/*
 * Gives the app one access point to its SQLite tables for stamps, stamp sets and scenes, anime
 * items and thumbnails, comics and comic series, expiry records, challenges, purchases, scheduled
 * stamps and voice alarms, mostly reached through table objects handed out by DatabaseHelper. A
 * caller constructs it, calls openReadable or openWritable to set the shared database field, makes
 * its calls, then calls close, which clears that field again. Until it is opened, and after close,
 * nearly every method returns null, false or 0 without touching the database. Most save methods
 * try an update first and insert only when no row was updated. The two comic migrate methods
 * instead copy the kept rows into a temporary table and rename it over the original inside a
 * transaction.
 */
package app.db;

import app.database.AnimExpireItemTable;
import app.database.AnimItemTable;
import app.database.AnimSeasonItemTable;
import app.database.AnimThumbTable;
import app.database.ChallengeItemTable;
import app.database.ComicItemTable;
import app.database.ComicSetItemTable;
import app.database.ExpireItemTable;
import app.database.PurchaseItemTable;
import app.database.ScheduleStampItemTable;
import app.database.SetThumbTable;
import app.database.StampItemTable;
import app.database.StampSetItemTable;
import app.database.StampThumbsTable;
import app.database.TempComicItemTable;
import app.database.TempComicSetTable;
import app.database.VoiceAlarmItemTable;

import app.database2.BaseDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.comicviewer.model.ComicThumbnail;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;
import jp.co.sylalio.conanportal.android.app.model.AnimThumbData;
import jp.co.sylalio.conanportal.android.app.model.ChallengeItem;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.ScheduleStampItem;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;
import jp.co.sylalio.conanportal.android.app.model.StampThumbData;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public class ConanStore {

    /**
     * Supplies the table objects and the database connections; it is created once in the
     * constructor and never replaced.
     */
    final DatabaseHelper helper;

    /**
     * Null until openReadable or openWritable runs, and null again after close; the guarded
     * methods check it before any query.
     */
    protected SQLiteDatabase database;
    protected final Context context;

    public ConanStore(final Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Returns the sets from the stamp set table's free non-privilege query, or null when the store
     * is not open.
     */
    public List getStampSetList(final boolean withContents) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        final List freeNonPrivilege = this.helper.getStampSetItemTable().findFreeNonPrivilege(this.database);
        // With withContents true, each set's contents is filled by a separate query per set. With
        // withContents false, contents stays as loaded.
        if (freeNonPrivilege != null && withContents) {
            for (final StampSetItem stampSetItem : (List<StampSetItem>) freeNonPrivilege) {
                stampSetItem.contents = this.getStampsInSet(stampSetItem.id);
            }
        }
        return freeNonPrivilege;
    }

    /**
     * Lists the stamps of one scene through the stamp table's public-by-scene query;
     * getStampSceneList calls this once per scene.
     */
    public List getStampsInScene(final int sceneId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampItemTable().findPublicByScene(this.database, sceneId);
    }

    /**
     * Scene, stamp and set thumbnails share the stamp thumbs table, and the lookup passes both the
     * id and a type constant, so the TYPE_SCENE here must match the type used by
     * updateSceneThumbnail.
     */
    public Bitmap getStampSceneThumb(final int sceneId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampThumbsTable().findThumbnail(this.database, sceneId, StampThumbData.TYPE_SCENE);
    }

    /**
     * With withContents true, each scene's contents is filled by one query per scene.
     */
    public List getStampSceneList(final boolean withContents) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        final List scenes = this.helper.getStampSceneTable().getAll(this.database);
        if (scenes != null && withContents) {
            for (final StampSceneItem stampSceneItem : (List<StampSceneItem>) scenes) {
                stampSceneItem.contents = this.getStampsInScene(stampSceneItem.id);
            }
        }
        return scenes;
    }

    /**
     * Returns null when no set has this id, before any stamp query runs.
     */
    public StampSetItem getStampSet(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        final StampSetItem stampSet = this.helper.getStampSetItemTable().findById(this.database, id);
        if (stampSet == null) {
            return null;
        }
        // Overwrites contents with the stamps whose parent is id. findStampSet returns the set
        // without filling contents.
        stampSet.contents = this.getStampsInSet(id);
        return stampSet;
    }

    public StampSetItem findStampSet(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampSetItemTable().findById(this.database, id);
    }

    /**
     * Works like getStampSetList but uses the table's non-privilege query instead of the free
     * non-privilege one.
     */
    public List getAllStampSets(final boolean withContents) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        final List nonPrivilege = this.helper.getStampSetItemTable().findNonPrivilege(this.database);
        if (nonPrivilege != null && withContents) {
            for (final StampSetItem stampSetItem : (List<StampSetItem>) nonPrivilege) {
                stampSetItem.contents = this.getStampsInSet(stampSetItem.id);
            }
        }
        return nonPrivilege;
    }

    public Bitmap getStampItemThumb(final int stampId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampThumbsTable().findThumbnail(this.database, stampId, StampThumbData.TYPE_STAMP);
    }

    public Bitmap getStampSetThumb(final int setId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampThumbsTable().findThumbnail(this.database, setId, StampThumbData.TYPE_SET);
    }

    /**
     * Also returns null when the helper supplies no voice alarm table or when no alarm has this
     * id.
     */
    public VoiceAlarmItem getVoiceAlarm(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        final VoiceAlarmItemTable voiceAlarmTable = this.helper.getVoiceAlarmItemTable();
        if (voiceAlarmTable == null) {
            return null;
        }
        return voiceAlarmTable.findById(this.database, id);
    }

    /**
     * Returns this so a call can be chained, as in new
     * ConanStore(context).openReadable().getAnimList().
     */
    public ConanStore openReadable() {
        this.database = this.helper.getReadableDatabase();
        return this;
    }

    /**
     * Needed before any save, update, delete, migrate or rebuild call; it also returns this for
     * chaining.
     */
    public ConanStore openWritable() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    /**
     * Upserts into the anim expire table: a non-zero update count means the row existed and the
     * short-circuit skips insert; otherwise the insert result must be 0 or more. These rows are
     * read back by getExpire and getExpireList, not by the schedule expire methods.
     */
    public boolean saveExpire(final ExpireItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final AnimExpireItemTable settingsTable = this.helper.getAnimExpireItemTable();
        return settingsTable.updateItem(this.database, item) != 0 || settingsTable.insert(this.database, item) >= 0L;
    }

    public boolean saveAnim(final AnimItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final AnimItemTable animTable = this.helper.getAnimItemTable();
        return animTable.updateItem(this.database, item) != 0 || animTable.insert(this.database, item) >= 0L;
    }

    /**
     * Unlike saveAnim, this goes straight to insertAll with no update attempt and returns the
     * count that insertAll reports.
     */
    public int saveAnims(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        return this.helper.getAnimItemTable().insertAll(this.database, list);
    }

    public boolean saveAnimSeason(final AnimSeasonItem animSeasonItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final AnimSeasonItemTable seasonTable = this.helper.getAnimSeasonItemTable();
        return seasonTable.updateItem(this.database, animSeasonItem) != 0 || seasonTable.insert(this.database, animSeasonItem) >= 0L;
    }

    public boolean saveAnimThumbnailLarge(final int id, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final AnimThumbTable thumbTable = this.helper.getAnimThumbTable();
        // Type 1 is the large size: getAnimThumbnailLarge reads type 1 and saveAnimThumbnailSmall
        // writes type 0, so each size has to be written and read with the same number.
        final AnimThumbData animThumbData = new AnimThumbData(id, 1, bitmap);
        return thumbTable.updateThumbnail(this.database, animThumbData) != 0 || thumbTable.insert(this.database, animThumbData) >= 0L;
    }

    /**
     * True only when at least one season row with seasonId took the new title image; no insert is
     * tried, so a missing season gives false.
     */
    public boolean updateAnimSeasonTitleImage(final int seasonId, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        return this.helper.getAnimSeasonItemTable().updateTitleImage(this.database, seasonId, bitmap) > 0;
    }

    public boolean saveAnimThumbnailSmall(final int id, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final AnimThumbTable thumbTable = this.helper.getAnimThumbTable();
        final AnimThumbData animThumbData = new AnimThumbData(id, 0, bitmap);
        return thumbTable.updateThumbnail(this.database, animThumbData) != 0 || thumbTable.insert(this.database, animThumbData) >= 0L;
    }

    public boolean saveChallenge(final ChallengeItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final ChallengeItemTable challengeTable = this.helper.getChallengeItemTable();
        return challengeTable.updateItem(this.database, item) != 0 || challengeTable.insert(this.database, item) >= 0L;
    }

    public boolean saveComic(final ComicItem comicItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final ComicItemTable comicTable = this.helper.getComicItemTable();
        return comicTable.updateItem(this.database, comicItem) != 0 || comicTable.insert(this.database, comicItem) >= 0L;
    }

    /**
     * Writes to the comic set table rather than the comic item table, in the same
     * update-then-insert order as saveComic; getComicSeries reads these rows back.
     */
    public boolean saveComicSeries(final ComicItem comicItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final ComicSetItemTable seriesTable = this.helper.getComicSetItemTable();
        return seriesTable.updateItem(this.database, comicItem) != 0 || seriesTable.insert(this.database, comicItem) >= 0L;
    }

    /**
     * Schedule expire records go to the expire item table, which is separate from the anim expire
     * table that saveExpire uses.
     */
    public boolean saveScheduleExpire(final ExpireItem expireItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final ExpireItemTable deviceTable = this.helper.getExpireItemTable();
        return deviceTable.updateItem(this.database, expireItem) != 0 || deviceTable.insert(this.database, expireItem) >= 0L;
    }

    /**
     * Sets the registration flag and date of stamp id; false when no stamp row matched, since no
     * insert follows.
     */
    public boolean updateStampState(final int id, final boolean isRegistered, final String regDate) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        return this.helper.getStampItemTable().updateRegistration(this.database, id, isRegistered, regDate) > 0;
    }

    public boolean savePurchase(final PurchaseItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final PurchaseItemTable userTable = this.helper.getPurchaseItemTable();
        return userTable.updateItem(this.database, item) != 0 || userTable.insert(this.database, item) >= 0L;
    }

    /**
     * Insert-only bulk save, like saveAnims; the result is the count that insertAll reports.
     */
    public int savePurchases(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        return this.helper.getPurchaseItemTable().insertAll(this.database, list);
    }

    /**
     * Closes the helper's connections and clears database, so later calls on this object return
     * null, false or 0 until it is opened again.
     */
    public void close() {
        this.helper.close();
        this.database = null;
    }

    /**
     * Update-then-insert on the schedule stamp table; true when either step reports success.
     */
    public boolean saveScheduleStamp(final ScheduleStampItem scheduleStampItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final ScheduleStampItemTable scheduleStampTable = this.helper.getScheduleStampItemTable();
        return scheduleStampTable.update(this.database, scheduleStampItem) != 0 || scheduleStampTable.insert(this.database, scheduleStampItem) >= 0L;
    }

    /**
     * Deletes the row for expireItem from the anim expire table instead of rewriting it; true only
     * when at least one row was removed.
     */
    public boolean updateExpire(final ExpireItem expireItem) {
        return this.helper != null && this.database != null && this.helper.getAnimExpireItemTable().deleteItem(this.database, expireItem) > 0;
    }

    public boolean saveComicSetThumbnail(final ComicItem comicItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        // Only set items carry a set thumbnail; any other item gives false without a write.
        if (!comicItem.isSet) {
            return false;
        }
        // The thumbnail is keyed by the comic's own id, which is the id getComicSetThumbnail looks
        // up.
        final ComicThumbnail comicThumbnail = new ComicThumbnail(comicItem.id, comicItem.thumbnail);
        final SetThumbTable setThumbTable = this.helper.getSetThumbTable();
        return setThumbTable.update(this.database, comicThumbnail) != 0 || setThumbTable.insert(this.database, comicThumbnail) >= 0L;
    }

    /**
     * Deletes from the expire item table; this is the schedule expire counterpart of updateExpire.
     */
    public boolean updateScheduleExpire(final ExpireItem item) {
        return this.helper != null && this.database != null && this.helper.getExpireItemTable().deleteItem(this.database, item) > 0;
    }

    public boolean saveStampItem(final StampItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final StampItemTable stampTable = this.helper.getStampItemTable();
        return stampTable.update(this.database, item) != 0 || stampTable.insert(this.database, item) >= 0L;
    }

    /**
     * True only when exactly one row was deleted, so zero rows or several rows give false.
     */
    public boolean deleteVoiceAlarm(final int id) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final VoiceAlarmItemTable voiceAlarmTable = this.helper.getVoiceAlarmItemTable();
        return voiceAlarmTable != null && voiceAlarmTable.delete(this.database, id) == 1;
    }

    public int saveStampItems(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        return this.helper.getStampItemTable().insertAll(this.database, list);
    }

    /**
     * Returns the number of alarms removed, or 0 when the store is not open or no table is
     * supplied.
     */
    public int deleteAllVoiceAlarms() {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        final BaseDao voiceAlarmTable = this.helper.getVoiceAlarmItemTable();
        if (voiceAlarmTable == null) {
            return 0;
        }
        return voiceAlarmTable.deleteAll(this.database);
    }

    /**
     * True when at least one scene row with sceneId took the header image; no row is inserted.
     */
    public boolean updateSceneHeaderImage(final int sceneId, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        return this.helper.getStampSceneTable().updateHeaderImage(this.database, sceneId, bitmap) > 0;
    }

    public ExpireItem getExpire(final int n) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getAnimExpireItemTable().findById(this.database, n);
    }

    public boolean updateSceneThumbnail(final int sceneId, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final StampThumbsTable thumbsTable = this.helper.getStampThumbsTable();
        // Stored as TYPE_SCENE under sceneId, which is the pair getStampSceneThumb reads.
        final StampThumbData data = new StampThumbData(sceneId, StampThumbData.TYPE_SCENE, bitmap);
        return thumbsTable.update(this.database, data) != 0 || thumbsTable.insert(this.database, data) >= 0L;
    }

    public List getExpireList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getAnimExpireItemTable().getAll(this.database);
    }

    public int saveStampScenes(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        return this.helper.getStampSceneTable().insertAll(this.database, list);
    }

    public AnimItem getAnim(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getAnimItemTable().findById(this.database, id);
    }

    public boolean saveStampSet(final StampSetItem stampSetItem) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final StampSetItemTable stampSetTable = this.helper.getStampSetItemTable();
        // The set row is written before its stamps; when both update and insert fail, the method
        // returns false and no stamp is written.
        if (stampSetTable.update(this.database, stampSetItem) == 0 && stampSetTable.insert(this.database, stampSetItem) < 0L) {
            return false;
        }
        final List<StampItem> contents = stampSetItem.contents;
        if (contents != null) {
            // Each stamp is upserted on its own with no transaction, so a failure returns false
            // while the set and the stamps before it stay saved.
            for (StampItem item : contents) {
                if (!saveStampItem(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    public List getAnimList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getAnimItemTable().getAll(this.database);
    }

    public boolean updateStampSetPurchased(final int n, final boolean b) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        // Sets the purchased flag of set n to b; false when no set row matched.
        return this.helper.getStampSetItemTable().updatePurchased(this.database, n, b) > 0;
    }

    public List getAnimSeasonList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getAnimSeasonItemTable().getAll(this.database);
    }

    // Saves the sets, then the stamps contained in them
    public int saveStampSets(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        final BaseDao stampSetTable = this.helper.getStampSetItemTable();
        final List<StampItem> stamps = new ArrayList<StampItem>();
        // list must be non-null and hold only StampSetItem objects, because the cast and loop
        // depend on it. Sets whose contents is null add no stamps.
        for (final StampSetItem stampSetItem : (List<StampSetItem>) list) {
            final List<StampItem> contents = stampSetItem.contents;
            if (contents != null) {
                for (StampItem item : contents) {
                    stamps.add(item);
                }
            }
        }
        // All sets go in one insertAll call, and the stamps gathered above follow in one
        // saveStampItems call.
        final int insertAll = stampSetTable.insertAll(this.database, list);
        // Sums set inserts and stamp inserts: for two sets holding 3 and 0 stamps, with every
        // insert counted, the result is 2 + 3 = 5. With no stamps at all, saveStampItems is
        // skipped.
        return  stamps.size() != 0 ? insertAll + this.saveStampItems(stamps) : insertAll;
    }

    public Bitmap getAnimThumbnailLarge(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        // Type 1 matches what saveAnimThumbnailLarge writes.
        return this.helper.getAnimThumbTable().findThumbnail(this.database, id, 1);
    }

    public boolean updateStampSetThumbnail(final int setId, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final StampThumbsTable thumbsTable = this.helper.getStampThumbsTable();
        // Stored as TYPE_SET under setId, which is the pair getStampSetThumb reads.
        final StampThumbData data = new StampThumbData(setId, StampThumbData.TYPE_SET, bitmap);
        return thumbsTable.update(this.database, data) != 0 || thumbsTable.insert(this.database, data) >= 0L;
    }

    public Bitmap getAnimThumbnailSmall(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        // Type 0 matches what saveAnimThumbnailSmall writes.
        return this.helper.getAnimThumbTable().findThumbnail(this.database, id, 0);
    }

    public boolean updateStampThumbnail(final int stampId, final Bitmap bitmap) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final StampThumbsTable thumbsTable = this.helper.getStampThumbsTable();
        // Stored as TYPE_STAMP under stampId, which is the pair getStampItemThumb reads.
        final StampThumbData data = new StampThumbData(stampId, StampThumbData.TYPE_STAMP, bitmap);
        return thumbsTable.update(this.database, data) != 0 || thumbsTable.insert(this.database, data) >= 0L;
    }

    public List getChallengeList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getChallengeItemTable().getAll(this.database);
    }

    public boolean saveVoiceAlarm(final VoiceAlarmItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final VoiceAlarmItemTable voiceAlarmTable = this.helper.getVoiceAlarmItemTable();
        // Update-then-insert on the voice alarm table; true when either step succeeds.
        return voiceAlarmTable.update(this.database, item) != 0 || voiceAlarmTable.insert(this.database, item) >= 0L;
    }

    public ComicItem getComic(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getComicItemTable().findById(this.database, id);
    }

    // Copies the remaining rows into a temporary table that then replaces the original one
    public boolean migrateComicTable(final int groupId) {
        // Unlike the other methods this does not check helper or database, so the store must
        // already be opened writable.
        this.database.beginTransaction();
        try {
            final ComicItemTable comicTable = this.helper.getComicItemTable();
            final TempComicItemTable tempTable = new TempComicItemTable();
            // Rows in group groupId are left out of the copy, so after the swap that group is gone
            // from the table.
            final List<ComicItem> all = comicTable.findExcludingGroupId(this.database, groupId);
            // When no rows remain, the copy is skipped and the drop and rename still run.
            if (all != null) {
                tempTable.insertAll(this.database, all);
            }
            // Drop and rename run inside the transaction, so if any step throws, endTransaction
            // runs without setTransactionSuccessful and the whole change is rolled back, leaving
            // the original table in place.
            comicTable.dropTable(this.database);
            this.database.execSQL("ALTER TABLE " + tempTable.getTableName() + " RENAME TO " + comicTable.getTableName());
            this.database.setTransactionSuccessful();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            this.database.endTransaction();
        }
    }

    public List getComicsBySeries(final int groupId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getComicItemTable().findByGroupId(this.database, groupId);
    }

    /**
     * Runs the same copy, drop and rename sequence as migrateComicTable on the comic set table and
     * its temporary table, and likewise needs an open database.
     */
    public boolean migrateComicSeriesTable(final int groupId) {
        this.database.beginTransaction();
        try {
            final ComicSetItemTable seriesTable = this.helper.getComicSetItemTable();
            final TempComicSetTable tempTable = new TempComicSetTable();
            final List<ComicItem> all = seriesTable.findExcludingGroupId(this.database, groupId);
            if (all != null) {
                tempTable.insertAll(this.database, all);
            }
            seriesTable.dropTable(this.database);
            this.database.execSQL("ALTER TABLE " + tempTable.getTableName() + " RENAME TO " + seriesTable.getTableName());
            this.database.setTransactionSuccessful();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            this.database.endTransaction();
        }
    }

    public ComicItem getComicSeries(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        final ComicItemTable seriesTable = this.helper.getComicSetItemTable();
        seriesTable.findById(this.database, id);
        return seriesTable.findById(this.database, id);
    }

    /**
     * Drops and recreates the temporary comic table, so it ends up holding exactly the rows of
     * list; returns the insert count and leaves the main comic table untouched.
     */
    public int rebuildComicTable(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        final BaseDao tempComicItemTable = new TempComicItemTable();
        tempComicItemTable.dropTable(this.database);
        tempComicItemTable.createTable(this.database);
        return tempComicItemTable.insertAll(this.database, list);
    }

    public List getSeriesItemsOf(final int groupId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getComicSetItemTable().findByGroupId(this.database, groupId);
    }

    /**
     * Does the same drop, create and fill as rebuildComicTable, but for the temporary comic set
     * table.
     */
    public int rebuildComicSeriesTable(final List list) {
        if (this.helper == null) {
            return 0;
        }
        if (this.database == null) {
            return 0;
        }
        final BaseDao tempComicSetTable = new TempComicSetTable();
        tempComicSetTable.dropTable(this.database);
        tempComicSetTable.createTable(this.database);
        return tempComicSetTable.insertAll(this.database, list);
    }

    public Bitmap getComicSetThumbnail(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        // Reads the bitmap that saveComicSetThumbnail stored under this comic id.
        return this.helper.getSetThumbTable().findBitmapById(this.database, id);
    }

    public ExpireItem getScheduleExpire(final int n) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getExpireItemTable().findById(this.database, n);
    }

    public List getScheduleExpireList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getExpireItemTable().getAll(this.database);
    }

    /**
     * Returns only the rows that findRegistered selects; getStampsList returns every stamp row.
     */
    public List getStampsAll() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampItemTable().findRegistered(this.database);
    }

    /**
     * Looks the purchase up by its product id string, not by a numeric id.
     */
    public PurchaseItem getPurchase(final String s) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getPurchaseItemTable().findByProductId(this.database, s);
    }

    public List getScheduleStampList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getScheduleStampItemTable().getAll(this.database);
    }

    public StampItem getStamp(final int id) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampItemTable().findById(this.database, id);
    }

    /**
     * Matches stamps on their parent id; getStampSet, getStampSetList and getAllStampSets fill set
     * contents through this method.
     */
    public List getStampsInSet(final int setId) {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampItemTable().findByParentId(this.database, setId);
    }

    public List getStampsList() {
        if (this.helper == null) {
            return null;
        }
        if (this.database == null) {
            return null;
        }
        return this.helper.getStampItemTable().getAll(this.database);
    }
}
