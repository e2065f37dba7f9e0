/*
 * Creates the local SQLite schema on first open: organizations, dictionary entries and issue
 * drafts, each keyed by an autoincrement _id. onUpgrade does nothing, so a version change leaves
 * existing tables as they are.
 */
package com.aldelin.sgcp.util.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// OrganizationDao reads these columns by position, 0 _id through 7 orgType, so their order
		// must stay.
		String orgCreate = "create table if not exists orgDatabase"
				+ "(_id integer primary key autoincrement,"
				+ "orgName varchar,orgId long,orgParentId long,"
				+ "orgInternalCode string,initial varchar,orgLevel integer,orgType integer)";

		String dictionaryDatabase = "create table if not exists dictionaryDatabase"
				+ "(_id integer primary key autoincrement,"
				+ "displayName varchar,id long,displaySeq varchar,"
				+ "dictionaryName varchar,typeId varchar,internalId varchar)";
		String issueDraft = "create table if not exists IssueDraft"
				+ "(_id INTEGER primary key autoincrement," + "json_data varchar)";

		db.execSQL(orgCreate);
		db.execSQL(dictionaryDatabase);
		db.execSQL(issueDraft);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
