/*
 * Opens the app's SQLite database and builds or migrates its schema through per-table helper
 * objects that expose createTable and dropTable. With no database file, the platform calls
 * onCreate, which builds every table at once. When the stored version is below the constructor's
 * version, the platform calls onUpgrade, which picks a step by target version. Each upgradeToVn
 * step first runs the earlier steps the old version still needs, then makes its own changes. Lazy
 * getters serve the same fields the steps fill, creating a table object on first use when nothing
 * else has set it.
 */
package app.db;

import app.database.AnimExpireItemTable;
import app.database.AnimItemTable;
import app.database.AnimSeasonItemTable;
import app.database.AnimThumbTable;
import app.database.ChallengeItemTable;
import app.database.ComicItemTable;
import app.database.ComicSetItemTable;
import app.database.SetThumbTable;
import app.database.ExpireItemTable;
import app.database.PurchaseItemTable;
import app.database.ScheduleStampItemTable;
import app.database.StampItemTable;
import app.database.StampSceneTable;
import app.database.StampSetItemTable;
import app.database.StampThumbsTable;
import app.database.VoiceAlarmItemTable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;
    /**
     * One cached table object per table; each is null until onCreate, an upgrade step or its
     * getter sets it, and a step that recreates a table replaces it with a new instance.
     */
    private PurchaseItemTable purchaseItemTable;
    private ComicItemTable comicItemTable;
    private ComicSetItemTable comicSetItemTable;
    private ExpireItemTable expireItemTable;
    private AnimExpireItemTable animExpireItemTable;
    private SetThumbTable setThumbTable;
    private ChallengeItemTable challengeItemTable;
    private ScheduleStampItemTable scheduleStampItemTable;
    private StampSetItemTable stampSetItemTable;
    private StampItemTable stampItemTable;
    private StampSceneTable stampSceneTable;
    private StampThumbsTable stampThumbsTable;
    private AnimItemTable animItemTable;
    private AnimSeasonItemTable animSeasonItemTable;
    private AnimThumbTable animThumbTable;
    private VoiceAlarmItemTable voiceAlarmItemTable;

    public DatabaseHelper(Context context) {
        // Database file name and schema version 9; the null argument selects the default cursor
        // factory, and raising the version number is what makes the platform call onUpgrade on
        // existing databases.
        super(context, "mpo", null, 9);
        this.context = context;
    }

    /**
     * Version 2 schema: the comic item table is dropped and recreated, and the comic set table is
     * added.
     */
    private void createV2Tables(SQLiteDatabase db) {
        // The getter is used because onCreate does not run before onUpgrade on this instance, so
        // the field may still be null here.
        getComicItemTable().dropTable(db);
        comicItemTable = new ComicItemTable();
        comicItemTable.createTable(db);
        comicSetItemTable = new ComicSetItemTable();
        comicSetItemTable.createTable(db);
    }

    /**
     * Version 3 schema: both comic tables are dropped and recreated, the set table included
     * because version 2 may already have made it, and the set thumb table is added.
     */
    private void createV3Tables(SQLiteDatabase db) {
        getComicItemTable().dropTable(db);
        getComicSetItemTable().dropTable(db);
        comicItemTable = new ComicItemTable();
        comicItemTable.createTable(db);
        comicSetItemTable = new ComicSetItemTable();
        comicSetItemTable.createTable(db);
        setThumbTable = new SetThumbTable();
        setThumbTable.createTable(db);
    }

    /**
     * Version 4 adds the challenge, schedule stamp, stamp item and stamp set tables without
     * dropping anything first.
     */
    private void createV4Tables(SQLiteDatabase db) {
        challengeItemTable = new ChallengeItemTable();
        challengeItemTable.createTable(db);
        scheduleStampItemTable = new ScheduleStampItemTable();
        scheduleStampItemTable.createTable(db);
        stampItemTable = new StampItemTable();
        stampItemTable.createTable(db);
        stampSetItemTable = new StampSetItemTable();
        stampSetItemTable.createTable(db);
    }

    /**
     * Brings any older schema to version 5: oldVersion 2 runs createV3Tables then createV4Tables,
     * oldVersion 3 runs only createV4Tables, and oldVersion 4, which already has the stamp tables,
     * drops and recreates the stamp item and stamp set tables instead; every path then adds the
     * stamp scene and stamp thumbs tables.
     */
    private void upgradeToV5(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 4) {
            if (oldVersion < 3) {
                createV3Tables(db);
            }
            createV4Tables(db);
        }
        else {
            getStampItemTable().dropTable(db);
            getStampSetItemTable().dropTable(db);
            stampItemTable = new StampItemTable();
            stampItemTable.createTable(db);
            stampSetItemTable = new StampSetItemTable();
            stampSetItemTable.createTable(db);
        }

        stampSceneTable = new StampSceneTable();
        stampSceneTable.createTable(db);
        stampThumbsTable = new StampThumbsTable();
        stampThumbsTable.createTable(db);
    }

    private void upgradeToV6(SQLiteDatabase db, int oldVersion) {
        // The purchase table is dropped and recreated, while the four anim tables are only
        // created.
        getPurchaseItemTable().dropTable(db);
        purchaseItemTable = new PurchaseItemTable();
        purchaseItemTable.createTable(db);

        animItemTable = new AnimItemTable();
        animItemTable.createTable(db);
        animSeasonItemTable = new AnimSeasonItemTable();
        animSeasonItemTable.createTable(db);
        animThumbTable = new AnimThumbTable();
        animThumbTable.createTable(db);
        animExpireItemTable = new AnimExpireItemTable();
        animExpireItemTable.createTable(db);
    }

    /**
     * Version 7 makes no changes of its own: it runs the version 5 step only for schemas older
     * than 5 and then the version 6 step for schemas older than 6, so oldVersion 5 runs only
     * upgradeToV6.
     */
    private void upgradeToV7(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 5) {
            upgradeToV5(db, oldVersion);
        }
        if (oldVersion < 6) {
            upgradeToV6(db, oldVersion);
        }
    }

    /**
     * Chains through upgradeToV7 for schemas older than 7, then adds the voice alarm table; from
     * oldVersion 7 only that table is created.
     */
    private void upgradeToV8(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 7) {
            upgradeToV7(db, oldVersion);
        }
        voiceAlarmItemTable = new VoiceAlarmItemTable();
        voiceAlarmItemTable.createTable(db);
    }

    /**
     * From oldVersion 1 this walks upgradeToV8, upgradeToV7, upgradeToV5 (version 3 and 4 tables,
     * stamp scene and thumbs), upgradeToV6 and the voice alarm table, and then drops and recreates
     * the comic tables once more here.
     */
    private void upgradeToV9(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 8) {
            upgradeToV8(db, oldVersion);
        }
        getComicItemTable().dropTable(db);
        getComicSetItemTable().dropTable(db);
        comicItemTable = new ComicItemTable();
        comicItemTable.createTable(db);
        comicSetItemTable = new ComicSetItemTable();
        comicSetItemTable.createTable(db);
        // ad_reward_item has no table object in this class, so it is removed with raw SQL; IF
        // EXISTS keeps this from failing where the table was never made.
        db.execSQL("DROP TABLE IF EXISTS ad_reward_item");
    }

    /**
     * Fresh installs get the full version 9 schema directly and never pass through the upgrade
     * steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        purchaseItemTable = new PurchaseItemTable();
        purchaseItemTable.createTable(db);
        comicItemTable = new ComicItemTable();
        comicItemTable.createTable(db);
        comicSetItemTable = new ComicSetItemTable();
        comicSetItemTable.createTable(db);
        expireItemTable = new ExpireItemTable();
        expireItemTable.createTable(db);
        setThumbTable = new SetThumbTable();
        setThumbTable.createTable(db);
        challengeItemTable = new ChallengeItemTable();
        challengeItemTable.createTable(db);
        scheduleStampItemTable = new ScheduleStampItemTable();
        scheduleStampItemTable.createTable(db);
        stampItemTable = new StampItemTable();
        stampItemTable.createTable(db);
        stampSetItemTable = new StampSetItemTable();
        stampSetItemTable.createTable(db);
        stampSceneTable = new StampSceneTable();
        stampSceneTable.createTable(db);
        stampThumbsTable = new StampThumbsTable();
        stampThumbsTable.createTable(db);
        animItemTable = new AnimItemTable();
        animItemTable.createTable(db);
        animSeasonItemTable = new AnimSeasonItemTable();
        animSeasonItemTable.createTable(db);
        animThumbTable = new AnimThumbTable();
        animThumbTable.createTable(db);
        animExpireItemTable = new AnimExpireItemTable();
        animExpireItemTable.createTable(db);
        voiceAlarmItemTable = new VoiceAlarmItemTable();
        voiceAlarmItemTable.createTable(db);
    }

    // Each upgrade step also runs the earlier steps that the old version still lacks.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Exactly one branch runs, chosen by target version; a newVersion not listed here leaves
        // the schema unchanged.
        if (newVersion == 2) {
            createV2Tables(db);
        }
        else if (newVersion == 3) {
            createV3Tables(db);
        }
        else if (newVersion == 4) {
            // The version 4 path has no helper method, so any missing version 3 tables are created
            // inline first.
            if (oldVersion < 3) {
                createV3Tables(db);
            }

            createV4Tables(db);
        }
        else if (newVersion == 5) {
            upgradeToV5(db, oldVersion);
        }
        else if (newVersion == 6) {
            upgradeToV6(db, oldVersion);
        }
        else if (newVersion == 7) {
            upgradeToV7(db, oldVersion);
        }
        else if (newVersion == 8) {
            upgradeToV8(db, oldVersion);
        }
        else if (newVersion == 9) {
            upgradeToV9(db, oldVersion);
        }
    }

    /**
     * Like the other getters, this returns the cached table object and creates it on the first
     * call without taking a database; an object fetched before onCreate or an upgrade step can be
     * replaced by a new instance afterwards.
     */
    public ExpireItemTable getExpireItemTable() {
        if (expireItemTable == null) {
            expireItemTable = new ExpireItemTable();
        }

        return expireItemTable;
    }

    public PurchaseItemTable getPurchaseItemTable() {
        if (purchaseItemTable == null) {
            purchaseItemTable = new PurchaseItemTable();
        }

        return purchaseItemTable;
    }

    public StampItemTable getStampItemTable() {
        if (stampItemTable == null) {
            stampItemTable = new StampItemTable();
        }

        return stampItemTable;
    }

    public ScheduleStampItemTable getScheduleStampItemTable() {
        if (scheduleStampItemTable == null) {
            scheduleStampItemTable = new ScheduleStampItemTable();
        }

        return scheduleStampItemTable;
    }

    public StampSceneTable getStampSceneTable() {
        if (stampSceneTable == null) {
            stampSceneTable = new StampSceneTable();
        }
        return stampSceneTable;
    }

    public StampSetItemTable getStampSetItemTable() {
        if (stampSetItemTable == null) {
            stampSetItemTable = new StampSetItemTable();
        }
        return stampSetItemTable;
    }

    public StampThumbsTable getStampThumbsTable() {
        if (stampThumbsTable == null) {
            stampThumbsTable = new StampThumbsTable();
        }
        return stampThumbsTable;
    }

    public VoiceAlarmItemTable getVoiceAlarmItemTable() {
        if (voiceAlarmItemTable == null) {
            voiceAlarmItemTable = new VoiceAlarmItemTable();
        }

        return voiceAlarmItemTable;
    }

    public AnimExpireItemTable getAnimExpireItemTable() {
        if (animExpireItemTable == null) {
            animExpireItemTable = new AnimExpireItemTable();
        }
        return animExpireItemTable;
    }

    public AnimItemTable getAnimItemTable() {
        if (animItemTable == null) {
            animItemTable = new AnimItemTable();
        }

        return animItemTable;
    }

    public AnimSeasonItemTable getAnimSeasonItemTable() {
        if (animSeasonItemTable == null) {
            animSeasonItemTable = new AnimSeasonItemTable();
        }

        return animSeasonItemTable;
    }

    public AnimThumbTable getAnimThumbTable() {
        if (animThumbTable == null) {
            animThumbTable = new AnimThumbTable();
        }

        return animThumbTable;
    }

    public ChallengeItemTable getChallengeItemTable() {
        if (challengeItemTable == null) {
            challengeItemTable = new ChallengeItemTable();
        }
        return challengeItemTable;

    }

    public ComicItemTable getComicItemTable() {
        if (comicItemTable == null) {
            comicItemTable = new ComicItemTable();
        }

        return comicItemTable;
    }

    public ComicSetItemTable getComicSetItemTable() {
        if (comicSetItemTable == null) {
            comicSetItemTable = new ComicSetItemTable();
        }

        return comicSetItemTable;
    }

    public SetThumbTable getSetThumbTable() {
        if (setThumbTable == null) {
            setThumbTable = new SetThumbTable();
        }

        return setThumbTable;
    }
}
