/*
 * Generic SQLite table access built on a few abstract hooks. A subclass supplies the table name,
 * the create SQL, a column list, a default ordering, and the mapping between an entity and
 * ContentValues or a Cursor row. Row writes each run in their own transaction and swallow
 * exceptions, reporting failure as -1 or 0. Reads return null rather than an empty list when
 * nothing matches. Every method takes the database from the caller, and only some write methods
 * are synchronized on the DAO instance; deletes and reads are not.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T> {
    protected abstract ContentValues toContentValues(T obj);

    public abstract String getTableName();

    public abstract String getCreateTableSql();

    protected abstract T readEntity(Cursor cursor);

    /**
     * Must name the columns in the order the newly created table declares them, because
     * recreateTable copies rows by position with insert into ... select.
     */
    protected abstract String getColumnList();

    protected abstract String getDefaultOrderBy();

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(getCreateTableSql());
    }

    /**
     * Renames the live table to temp, recreates it from getCreateTableSql, copies the rows back
     * and drops temp, so the schema can change while the data is kept.
     */
    public void recreateTable(SQLiteDatabase db, String dbFileName) {
        // Rows are copied over through a temporary table.
        db.execSQL("alter table " + getTableName() + " rename to temp;");
        db.execSQL(getCreateTableSql());
        // The new table must accept exactly as many values as getColumnList names, in its own
        // column order, or this statement throws.
        db.execSQL("insert into " + getTableName() + " select " + getColumnList() + " from temp;");
        db.execSQL("drop table temp;");
    }

    public void addColumn(SQLiteDatabase db, String columnSql) {
        // columnSql is a full column definition appended as is, for example "flag INTEGER DEFAULT
        // 0".
        db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + columnSql + ";");
    }

    /**
     * Returns the new rowid from insertOrThrow, or -1 when it throws, for example on a constraint
     * violation. The early return in catch still runs endTransaction, which rolls back because
     * setTransactionSuccessful was never reached.
     */
    public synchronized long insert(SQLiteDatabase db, T val) {
        db.beginTransaction();
        long result;
        try {
            result = db.insertOrThrow(getTableName(), null, toContentValues(val));
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return -1L;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public synchronized int insertAll(SQLiteDatabase db, List<T> valList) {
        db.beginTransaction();
        int count;
        try {
            count = 0;
            for (T val : valList) {
                // CONFLICT_REPLACE overwrites a row that clashes on a unique key instead of
                // failing. Only calls that return a rowid are counted: with three items where one
                // insert returns -1 without throwing, the result is 2.
                if (db.insertWithOnConflict(getTableName(), null, toContentValues(val), SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Any exception discards the whole batch: endTransaction rolls back every row inserted
            // so far and 0 is returned, even if some rows had been counted.
            return 0;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public int deleteAll(SQLiteDatabase db) {
        db.beginTransaction();
        int result;
        try {
            // Returns the delete count, or 0 if the call throws, in which case the transaction
            // rolls back.
            result = db.delete(getTableName(), null, null);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public int deleteByIntValue(SQLiteDatabase db, String key, int val) {
        // The int is bound as text; SQLite applies the INTEGER column's affinity to the argument,
        // so "5" still matches 5.
        return deleteByStringValue(db, key, String.valueOf(val));
    }

    public int deleteByStringValue(SQLiteDatabase db, String key, String val) {
        db.beginTransaction();
        int result;
        try {
            // Only the value is bound through ?; key is pasted into the SQL, so it must be a
            // literal column name.
            result = db.delete(getTableName(), key + "= ?", new String[]{val});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Sets one column to value on every row whose identifierKey column equals identifierValue, and
     * returns the number of rows changed, or 0 on error.
     */
    public synchronized int updateString(SQLiteDatabase db, String key, String value, String identifierKey, String identifierValue) {
        db.beginTransaction();
        int result;
        try {
            ContentValues cv = new ContentValues();
            cv.put(key, value);
            result = db.update(getTableName(), cv, identifierKey + "= ?", new String[]{identifierValue});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public synchronized int updateBoolean(SQLiteDatabase db, String key, boolean value, String identifierKey, String identifierValue) {
        db.beginTransaction();
        int result;
        try {
            ContentValues cv = new ContentValues();
            // Booleans are stored as the integers 1 and 0.
            cv.put(key, Integer.valueOf(value ? 1 : 0));
            result = db.update(getTableName(), cv, identifierKey + "= ?", new String[]{identifierValue});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public synchronized int updateBlob(SQLiteDatabase db, String key, byte[] value, String identifierKey, String identifierValue) {
        db.beginTransaction();
        int result;
        try {
            ContentValues cv = new ContentValues();
            cv.put(key, value);
            result = db.update(getTableName(), cv, identifierKey + "= ?", new String[]{identifierValue});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    protected byte[] queryBlobByIntKey(SQLiteDatabase db, String resultKey, String identifierKey, int identifierValue) {
        return queryBlob(db, resultKey, identifierKey + "= ?", new String[]{String.valueOf(identifierValue)});
    }

    /**
     * Returns the first column of the first matching row, or null when nothing matches or the
     * cursor is null; any further matches are ignored.
     */
    protected byte[] queryBlob(SQLiteDatabase db, String resultKey, String selection, String[] selectionArgs) {
        Cursor cursor = db.query(getTableName(), new String[]{resultKey}, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        byte[] result = cursor.getBlob(0);
        cursor.close();
        return result;
    }

    /**
     * Reads only the first requested column as an int from each row, in orderBy order, and returns
     * null instead of an empty list when no row matches.
     */
    public ArrayList queryIntColumn(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy);
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        ArrayList<Integer> resultList = new ArrayList<>();
        int count2 = cursor.getCount();
        for (int i = 0; i < count2; i++) {
            resultList.add(Integer.valueOf(cursor.getInt(0)));
            cursor.moveToNext();
        }
        cursor.close();
        return resultList;
    }

    public T findByIntKey(SQLiteDatabase db, String key, int val) {
        return findByStringKey(db, key, String.valueOf(val));
    }

    /**
     * Selects all columns so readEntity sees the full row; only the first match is mapped and
     * returned.
     */
    public T findByStringKey(SQLiteDatabase db, String key, String val) {
        Cursor cursor = db.query(getTableName(), new String[]{"*"}, key + "= ?", new String[]{val}, null, null, null);
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        T result = readEntity(cursor);
        cursor.close();
        return result;
    }

    public ArrayList<T> getAll(SQLiteDatabase db) {
        return query(db, null, null, getDefaultOrderBy());
    }

    /**
     * readEntity is called once per row with the cursor already positioned on it and must not move
     * the cursor itself, because the loop advances it.
     */
    public ArrayList<T> query(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = db.query(getTableName(), new String[]{"*"}, selection, selectionArgs, null, null, orderBy);
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        ArrayList<T> resultList = new ArrayList<>();
        int count2 = cursor.getCount();
        for (int i = 0; i < count2; i++) {
            resultList.add(readEntity(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return resultList;
    }

    /**
     * Writes every value in cv to the rows whose key column equals val, and returns the count, or
     * 0 if the update throws.
     */
    public synchronized int updateValues(SQLiteDatabase db, ContentValues cv, String key, String val) {
        db.beginTransaction();
        int result;
        try {
            result = db.update(getTableName(), cv, key + "= ?", new String[]{val});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * resultValue is the key's value that selects the rows; the whole entity's ContentValues are
     * written to them.
     */
    public int updateByIntKey(SQLiteDatabase db, T val, String key, int resultValue) {
        return updateValues(db, toContentValues(val), key, String.valueOf(resultValue));
    }

    public int updateByStringKey(SQLiteDatabase db, T val, String key, String resultValue) {
        return updateValues(db, toContentValues(val), key, resultValue);
    }

    /**
     * whereClause and whereArgs are passed through unchanged, so a null whereClause updates every
     * row in the table.
     */
    public synchronized int updateWhere(SQLiteDatabase db, T val, String whereClause, String[] whereArgs) {
        db.beginTransaction();
        int result;
        try {
            result = db.update(getTableName(), toContentValues(val), whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return result;
    }
}
