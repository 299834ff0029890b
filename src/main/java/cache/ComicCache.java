/*
 * Keeps downloaded comics, their thumbnails, and the episode and campaign records in a SQLite
 * database named comic, through one open helper that owns six table objects. Callers open the
 * cache (open and openWritable for writing, openReadable for reading), call its get, load and save
 * methods, then close it. Every call in between goes through the database field, which is null
 * before opening and after closing. The save methods upsert: each looks the row up by id, then
 * inserts or updates.
 */
package cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.util.ArrayList;

import app.data.tables.CampaignTable;
import app.data.tables.ComicGroupTable;
import app.data.tables.ComicTable;
import app.data.tables.EpisodeTable;
import app.data.tables.ThumbTable;
import app.data.tables.TrialComicTable;
import jp.co.obraria.android.comicviewer.model.CampaignData;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.model.ComicThumbnail;
import jp.co.obraria.android.comicviewer.model.EpisodeData;

/**
 * The local comic store: downloaded comics (with bookmark and zip path), their thumbnails, and
 * the campaign and episode comics read so far, in a database of its own. Open it before use and
 * close it after.
 */
public class ComicCache {

    /**
     * Owns the table objects that create and query each table. One set of them serves every
     * operation on this cache.
     */
    static class Helper extends SQLiteOpenHelper {
        final ComicTable comicTable = new ComicTable();
        final ComicGroupTable groupTable = new ComicGroupTable();
        final ThumbTable thumbTable = new ThumbTable();
        final CampaignTable campaignTable = new CampaignTable();
        final EpisodeTable episodeTable = new EpisodeTable();
        final TrialComicTable trialTable = new TrialComicTable();

        Helper(Context context) {
            // Schema version 1 of the database file named comic. onUpgrade has no steps, so
            // raising this number leaves the existing tables as they are.
            super(context, "comic", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, and makes all six tables in one
            // pass.
            comicTable.createTable(db);
            groupTable.createTable(db);
            thumbTable.createTable(db);
            campaignTable.createTable(db);
            episodeTable.createTable(db);
            trialTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;
    /**
     * Set by the open methods and cleared by close. Calls made outside that span pass null to the
     * table objects.
     */
    private SQLiteDatabase database;

    public ComicCache(Context context) {
        helper = new Helper(context);
    }

    public void open() {
        openWritable();
    }

    public void openWritable() {
        database = helper.getWritableDatabase();
    }

    public void openReadable() {
        // Android's getReadableDatabase returns a read-only database only when a writable one
        // cannot be opened.
        database = helper.getReadableDatabase();
    }

    public void close() {
        // Closing the helper closes the database it handed out. Clearing the field keeps later
        // calls from using the closed handle.
        helper.close();
        database = null;
    }

    public ArrayList loadAll() {
        return helper.comicTable.getAll(database);
    }

    public ArrayList loadGroup(int groupId) {
        return helper.comicTable.findAllByGroupId(database, groupId);
    }

    public ComicData getComic(int comicId) {
        return helper.comicTable.findById(database, comicId);
    }

    public Bitmap getThumbnail(int comicId) {
        return helper.thumbTable.findBitmapById(database, comicId);
    }

    /**
     * Inserts or updates the comic; a thumbnail it holds is stored beside it.
     */
    public void saveComic(ComicData data) {
        // Existence is decided by reading the comic by id. A missing id inserts a new row, and a
        // present id updates the whole row.
        if (helper.comicTable.findById(database, data.id) == null) {
            helper.comicTable.insert(database, data);
        } else {
            helper.comicTable.update(database, data);
        }
        // A comic without a bitmap leaves any stored thumbnail untouched. Otherwise the thumbnail
        // row, keyed by the comic id, is upserted in the same way as the comic.
        if (data.thumbnail != null) {
            ComicThumbnail thumb = new ComicThumbnail(data.id, data.thumbnail);
            if (helper.thumbTable.findBitmapById(database, data.id) == null) {
                helper.thumbTable.insert(database, thumb);
            } else {
                helper.thumbTable.update(database, thumb);
            }
        }
    }

    public EpisodeData getEpisode(int episodeId) {
        return helper.episodeTable.findById(database, episodeId);
    }

    public void saveEpisode(EpisodeData data) {
        // Same upsert as for comics: a lookup by id picks insert or update, with no thumbnail
        // step.
        if (helper.episodeTable.findById(database, data.id) == null) {
            helper.episodeTable.insert(database, data);
        } else {
            helper.episodeTable.update(database, data);
        }
    }

    public CampaignData getCampaign(int campaignId) {
        return helper.campaignTable.findById(database, campaignId);
    }

    public void saveCampaign(CampaignData data) {
        if (helper.campaignTable.findById(database, data.id) == null) {
            helper.campaignTable.insert(database, data);
        } else {
            helper.campaignTable.update(database, data);
        }
    }
}
