/*
 * Keeps a reading history of articles in a local SQLite table, one row per article address, and
 * answers whether an address has already been read. The constructor opens one writable database
 * through the nested open helper, and every query, insert, update and delete below uses that
 * handle until close is called. The five-field insert also trims the table afterwards to the size
 * set in the default shared preferences, removing the lowest _id values first.
 */
package net.cynerel.base.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.provider.BaseColumns
import android.text.TextUtils

import androidx.preference.PreferenceManager

class HistoryDB(context: Context?) {
    /**
     * Opened under a lock on the class so that two instances built at the same time do not run the
     * helper's create or upgrade step concurrently; asking for the writable database is what
     * triggers onCreate or onUpgrade.
     */
    private val mIsReadDB: SQLiteDatabase = synchronized(HistoryDB::class.java) { DatabaseHelper(context).writableDatabase }
    private val mContext: Context? = context


    interface DataColumns : BaseColumns {
        companion object {
            const val _ID = "_id"
            const val ARTICLE_TITLE = "article_title"
            const val ARTICLE_ADDRESS = "article_address"
            const val ARTICLE_DATE = "article_date"
            const val SITE_TITLE = "site_title"
            const val SITE_ADDRESS = "site_address"
        }
    }

    /**
     * Always limited to one _id, with any non-empty selection ANDed on in parentheses: id 5 with
     * selection "site_title=?" gives "_id = 5 AND (site_title=?)". Returns the number of rows
     * removed.
     */
    fun delete(id: Long, selection: String, selectionArgs: Array<String>?): Int {
        return mIsReadDB.delete(DATABASE_TABLE, DataColumns._ID + " = " + id + if (TextUtils.isEmpty(selection)) "" else " AND (" + selection + ")", selectionArgs)
    }

    fun delete(articleUrl: String) {
        mIsReadDB.delete(DATABASE_TABLE, DataColumns.ARTICLE_ADDRESS + "=?", arrayOf(articleUrl))
    }

    /**
     * The limit comes from the history_size preference, which is stored as a string and defaults
     * to 150000; nothing happens when there is no context.
     */
    fun deleteOld() {
        if (mContext != null) {
            val sp = PreferenceManager.getDefaultSharedPreferences(mContext)
            val maxSize = (sp.getString("history_size", "150000") ?: "150000").toInt()
            deleteOld(maxSize)
        }
    }

    /**
     * Counts every row with an unfiltered query, then deletes the surplus rows with the smallest
     * _id, which are the oldest because _id autoincrements. With maxSize 100 and 130 rows, the 30
     * lowest ids go. A negative maxSize turns pruning off, and VACUUM then shrinks the file.
     */
    fun deleteOld(maxSize: Int) {
        val cursor = query(null, null, null, null, null)
        val items = cursor.count
        cursor.close()
        if (maxSize > -1 && items > maxSize) {
            val deleteSql = "delete from isReadTable where _id in (select _id from isReadTable order by _id LIMIT " + (items - maxSize) + ");"
            mIsReadDB.execSQL(deleteSql)
            mIsReadDB.execSQL("vacuum")
        }
    }

    /**
     * A constraint failure maps to -2 and any other exception to -1. Every failure, including a -1
     * returned by SQLiteDatabase.insert itself, ends in the thrown SQLException, so callers only
     * ever receive a positive row id.
     */
    fun insert(values: ContentValues): Long {
        var rowId: Long
        rowId = try {
            mIsReadDB.insert(DATABASE_TABLE, "", values)
        } catch (e: SQLiteConstraintException) {
            e.printStackTrace()
            -2
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
        if (rowId <= 0) throw SQLException("Failed to insert row")
        return rowId
    }


    /**
     * Unlike the ContentValues overload, this one does not throw. It returns -2 on a constraint
     * failure, such as an article address already stored in the unique column, and -1 on other
     * failures. Pruning runs after every call, whether or not the row went in.
     */
    fun insert(articleTitle:String?,articleUrl:String?,date:String?, siteTitle: String?,siteAddress:String?):Long {
        var rowId = -1L
        val values = ContentValues()
        values.put(DataColumns.ARTICLE_TITLE, articleTitle)
        values.put(DataColumns.ARTICLE_ADDRESS, articleUrl)
        values.put(DataColumns.ARTICLE_DATE, date)
        values.put(DataColumns.SITE_TITLE, siteTitle)
        values.put(DataColumns.SITE_ADDRESS, siteAddress)
        try {
            rowId = mIsReadDB.insert(DATABASE_TABLE, "", values)
        } catch (e: SQLiteConstraintException) {
            e.printStackTrace()
            rowId = -2
        } catch (e: Exception) {
            e.printStackTrace()
        }
        deleteOld()
        return rowId
    }

    fun query(projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,limit:String?): Cursor {
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = DATABASE_TABLE
        return queryBuilder.query(mIsReadDB, projection, selection, selectionArgs, null, null, sortOrder,limit)
    }

    fun update(id: Long, values: ContentValues?, selection: String, selectionArgs: Array<String>?): Int {
        return mIsReadDB.update(DATABASE_TABLE, values, DataColumns._ID + " = " + id + if (TextUtils.isEmpty(selection)) "" else " AND (" + selection + ")", selectionArgs)
    }

    fun update(values: ContentValues?, where: String?, whereArgs: Array<String>?): Int {
        return mIsReadDB.update(DATABASE_TABLE, values, where, whereArgs)
    }



    /**
     * True once any row holds exactly this article address; it counts all matches rather than
     * stopping at the first.
     */
    fun isRead(url: String): Boolean {

        //SQLインジェクション対策
        val selectionArgs = arrayOf(url)
        val cursor = query(null, DataColumns.ARTICLE_ADDRESS + "=?", selectionArgs, null, null)
        val isReadCount = cursor.count//取得したカウントを変数に入れます。

        cursor.close()

        return isReadCount > 0//すでに履歴にある場合true
    }


    /**
     * Creates the table the first time the database is opened; DATABASE_VERSION drives onUpgrade
     * for files whose stored version is lower.
     */
    private class DatabaseHelper internal constructor(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                DATABASE_CREATE
            )
        }

        /** Set by an upgrade: VACUUM can't run inside its transaction, so onOpen runs it. */
        private var isVacuumDue = false

        /**
         * Drops the ArchivesIsRead table and flags a VACUUM for onOpen.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int,newVersion: Int) {
            db.execSQL("DROP TABLE ArchivesIsRead;")
            isVacuumDue = true
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            if (isVacuumDue) db.execSQL("VACUUM;")
        }

        companion object {
            private const val DATABASE_NAME = "history"
            private const val DATABASE_VERSION = 2
            /**
             * The unique constraint on article_address is what makes a repeated insert of the same
             * article fail.
             */
            private const val DATABASE_CREATE = ("create table "
                    + DATABASE_TABLE + " ("
                    + DataColumns._ID + " integer primary key autoincrement, "
                    + DataColumns.ARTICLE_TITLE + " text,"
                    + DataColumns.ARTICLE_ADDRESS + " text unique,"
                    + DataColumns.ARTICLE_DATE + ","
                    + DataColumns.SITE_TITLE + ","
                    + DataColumns.SITE_ADDRESS + ");")
        }
    }

    fun close() {
        if (mIsReadDB.isOpen) {
            mIsReadDB.close()
        }
    }

    fun deleteAll() {
        // LIKE '%' matches every non-null _id, so all rows are removed; unlike deleteOld, no
        // VACUUM follows.
        mIsReadDB.delete(DATABASE_TABLE, DataColumns._ID + " like " + "'%'", null)
    }

    companion object {
        private const val DATABASE_TABLE = "isReadTable"
    }
}
