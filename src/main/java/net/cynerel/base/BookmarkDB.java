/*
 * Stores article bookmarks in one SQLite table whose article address column is unique. A private
 * SQLiteOpenHelper creates the table on first use and, on every open, rebuilds a table that still
 * has the older airticle_* column names. The public class opens one writable database in its
 * constructor and runs insert, query, update and delete on it until close is called.
 */
package net.cynerel.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class BookmarkDB {

	/** メイン(ブックマークテーブル)の主要カラム */
	public interface BookmarkDBDataColumns extends BaseColumns {
		/** ID */
		static final String _ID = "_id";
		/** 記事名 */
		static final String ARTICLE_TITLE = "article_title";
		/** 記事URL (これがunique) */
		static final String ARTICLE_ADDRESS = "article_address";
		/** 日付 */
		static final String ARTICLE_DATE = "article_date";
		/** サイト名 */
		static final String SITE_TITLE = "site_title";
		/** サイトURL */
		static final String SITE_ADDRESS = "site_address";
	}
	
	private static final String DATABASE_TABLE = "bookmarkTable";
	
	/** ブックマークデータベースを操作するクラス */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "Bookmark";

		/**
		 * コンストラクタ
		 * 
		 * @param context コンテキスト
		 * @param name データベースの名前(未使用)
		 * @param factory カーソルファクトリー(未使用)
		 * @param version データベースのバージョン
		 */
		DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			// The name and factory parameters are ignored: the fixed name and a null factory,
			// meaning the default cursor factory, are passed on.
			super(context, DATABASE_NAME, null, version);
		}

		/**
		 * バージョンが更新された際にコールされます
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * createメソッドです
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * The last three columns declare no type, so SQLite stores whatever value it is given; the
		 * unique address column is what lets insert report a duplicate bookmark.
		 */
		private static final String DATABASE_CREATE =
				"create table bookmarkTable ("
				        + BookmarkDBDataColumns._ID +" integer primary key autoincrement, "
						+  BookmarkDBDataColumns.ARTICLE_TITLE + " text not null,"
						+  BookmarkDBDataColumns.ARTICLE_ADDRESS + " text unique,"	
						+  BookmarkDBDataColumns.ARTICLE_DATE + ","								
						+  BookmarkDBDataColumns.SITE_TITLE + ","									
						+  BookmarkDBDataColumns.SITE_ADDRESS + ");";

		
		/** 旧バージョンのカラム名 */
		private interface BookmarkDBDataColumnsOld extends BaseColumns {
			public static final String _ID = "_id";
			/** タイトル */
			public static final String ARTICLE_TITLE = "airticle_title";
			/** URL */
			public static final String ARTICLE_ADDRESS = "airticle_address";
			/** 日付 */
			public static final String ARTICLE_DATE = "airticle_date";
			/** サイト名 */
			public static final String SITE_TITLE = "site_title";
			/** サイトURL */
			public static final String SITE_ADDRESS = "site_address";
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// Runs on every open, after any onCreate, so a database with the old column names is
			// migrated before the first query; on a current table it only reads the column list.
			changeColumnName(db);
		}
		
		private void changeColumnName(SQLiteDatabase db) {
			// テーブルのカラム情報を取得するステートメント
			final String TABLE_INFO_SQL =
				"PRAGMA table_info(" + DATABASE_TABLE + ")";
			boolean exists = false;
			
			// 旧カラム名(airticle_*)が残っていないか調べる
			Cursor cursor = db.rawQuery(TABLE_INFO_SQL, null);
			if (cursor.moveToFirst()) {
			    do {
			        if (cursor.getString(1).contains("airticle")) {
			            exists = true;
			            break;
			        }
			        else if (cursor.getString(1).contains("article")) {
			        	break;
			        }
			    } while (cursor.moveToNext());
			}
			cursor.close();
			
			// 旧カラムがあればテーブルを作り直してデータを移す
			if (exists) {
				// The old table is renamed first so the new one can be created under the original
				// name. The data is then copied across, and the old table is dropped only after
				// the copy. One transaction holds all four steps, so a failure or a kill part way
				// leaves the old table as it was, to be migrated on the next open.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + DATABASE_TABLE +	" RENAME TO " + "tmp_table;");
					db.execSQL(
						DATABASE_CREATE
					);
				
					// _id is copied along with the renamed columns, so row ids stay the same after
					// migration.
					String copySql = "INSERT INTO " + DATABASE_TABLE +
							"(\n" +
							"_id,\n" +
							"article_title,\n" +
							"article_address,\n" +
							"article_date," +
							"site_title,\n" +
							"site_address)\n" +
							" SELECT _id,\n" +
							"airticle_title,\n" +
							"airticle_address,\n" +
							"airticle_date,\n" +
							"site_title,\n" +
							"site_address\n" +
							"FROM tmp_table;";
					db.execSQL(copySql);
				
					db.execSQL("DROP TABLE tmp_table;");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				// VACUUM cannot run inside a transaction, so it comes after endTransaction; it
				// rebuilds the file to reclaim the space the dropped table used.
				db.execSQL("VACUUM;");
			}
			
		}
		
	}

	private SQLiteDatabase bookmarkDB;

	/** コンストラクタ - データベースを開きます */
	public BookmarkDB(Context context) {
		int databaseVersion = context.getResources().getInteger(R.integer.bookmark_database_version);
		DatabaseHelper dbHelper = new DatabaseHelper(context, null, null, databaseVersion);
		
		// Holding the class lock while opening keeps two instances in this process from running
		// creation or the column migration at the same time.
		synchronized (BookmarkDB.class) { bookmarkDB = dbHelper.getWritableDatabase(); }
	}

	/** 登録します。重複時は-2、その他の失敗時は-1を返します */
	public long insert(String title, String address, String date, String siteName, String siteUrl) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(BookmarkDBDataColumns.ARTICLE_TITLE, title); // タイトル
		initialValues.put(BookmarkDBDataColumns.ARTICLE_ADDRESS, address); // 記事URL
		initialValues.put(BookmarkDBDataColumns.ARTICLE_DATE, date); // 日付
		initialValues.put(BookmarkDBDataColumns.SITE_TITLE, siteName);
		initialValues.put(BookmarkDBDataColumns.SITE_ADDRESS, siteUrl);
		try {
			// Returns the new row id. Any constraint failure, such as a duplicate address or a
			// null title, returns -2 from the first catch; any other error returns -1.
			return bookmarkDB.insertOrThrow(DATABASE_TABLE, "", initialValues);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public boolean checkColumnName(String name) {
		String[] strings = {name};
		// Counts rows whose article address equals name and returns true for one or more; the
		// query is the same as in isInBookmark.
		Cursor result = query(null, BookmarkDBDataColumns.ARTICLE_ADDRESS + "=?", strings, null, null);
		int c = result.getCount();
		result.close();
		if (c > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 検索を実行します
	 * 
	 * @param projection カラム名
	 * @param selection 条件式
	 * @param selectionArgs 条件式の値
	 * @param sortOrder 並び順(省略時は記事名順)
	 * @param limit 取得件数の上限
	 * @return 検索結果
	 */
	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(DATABASE_TABLE);

		if (sortOrder == null || sortOrder.equals("")) {
			sortOrder = BookmarkDBDataColumns.ARTICLE_TITLE;
		}

		// Group-by and having are null; limit is the text of a LIMIT clause, and null means no
		// limit. The caller owns the returned cursor and must close it.
		return sqLiteQueryBuilder.query(bookmarkDB, projection, selection, selectionArgs, null, null, sortOrder, limit);
	}
	
	public int update(long rowId, ContentValues values, String where, String[] arg) {
		// The row id is always a condition, and any extra where is ANDed inside parentheses so an
		// OR in it cannot widen the match: for rowId 7 and where site_title=? the clause is _id =
		// 7 AND (site_title=?). Returns the number of rows changed.
		return bookmarkDB.update(DATABASE_TABLE, values, BookmarkDBDataColumns._ID + " = " + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), arg);
	}
	
	public int update(ContentValues values, String where, String[] arg) {
		// The where clause goes to SQLite unchanged; a null where updates every row.
		return bookmarkDB.update(DATABASE_TABLE, values, where, arg);
	}

	/**
	 * 削除します。
	 * 
	 * @param rowId ID
	 * @param where 追加の条件式
	 * @param arg 条件式の値
	 * @return 削除件数
	 */
	public int delete(long rowId, String where, String[] arg) {
		// The clause is built as in the rowId update; with an empty where only the row with that
		// id is deleted.
		return bookmarkDB.delete(DATABASE_TABLE, "_id = " + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), arg);
	}
	
	public boolean isInBookmark(String address) {
		String[] addresses = {address};
		Cursor cursor = query(null, BookmarkDBDataColumns.ARTICLE_ADDRESS + "=?", addresses, null, null);
		int c = cursor.getCount();
		
		cursor.close();
		if (c > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * データベースを閉じる
	 */
	public void close() {
		if (bookmarkDB.isOpen()) {
			bookmarkDB.close();
		}
	}

	/**
	 * 内部でDatabaseを閉じます。
	 */
	@Override
	protected void finalize() throws Throwable {
		if (bookmarkDB.isOpen()) {
			bookmarkDB.close();
		}
		super.finalize();
	}
	
	/**
	 * テーブルにある全データを削除します(BOOKMARKtableだけ)
	 */
	public void deleteAll() {
		// _id is an integer primary key and is never null, so LIKE '%' matches every row.
		bookmarkDB.delete(DATABASE_TABLE, "_id like '%'", null);
	}
	
	public void delete(String address) {
		String[] args = {address};
		bookmarkDB.delete(DATABASE_TABLE, BookmarkDBDataColumns.ARTICLE_ADDRESS+ "=?", args);
		// VACUUM after each single delete rebuilds the file to release freed pages.
		bookmarkDB.execSQL("vacuum");
	}
	
}
