/*
 * Stands in for the access client's content providers (com.inode.provider.SslvpnProvider and
 * com.inode.provider.ProtectDataProvider), another program that the SDK in com.dravaria.link talks
 * to; a plain stand-in for the tests: each path's first segment is a table of rows kept in memory.
 * A second segment selects the rows whose NAME is that segment (inodeparam/param_proxy_port); a
 * selection "column=?" selects by that column; no selection selects every row.
 */
package com.inode.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each call finds its table through table(), which makes an empty list on first use; query, update
 * and delete go through select, which returns the stored row maps themselves, so update changes
 * the table in place and delete removes those rows, while insert appends the table's new size as
 * the id.
 */
public class InodeProvider extends ContentProvider {
	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<Map<String, Object>> table(Uri uri) {
		String name = uri.getPathSegments().get(0);
		List<Map<String, Object>> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<>();
			tables.put(name, rows);
		}
		return rows;
	}

	private List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
		List<Map<String, Object>> result = new ArrayList<>();
		String column = null;
		String value = null;
		if (uri.getPathSegments().size() > 1) {
			column = "NAME";
			value = uri.getPathSegments().get(1);
		} else if (!TextUtils.isEmpty(selection)) {
			column = selection.substring(0, selection.indexOf('=')).trim();
			value = args[0];
		}
		for (Map<String, Object> row : table(uri)) {
			if (column == null || value.equals(String.valueOf(row.get(column)))) {
				result.add(row);
			}
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
		Set<String> columns = new LinkedHashSet<>();
		if (projection != null) {
			for (String column : projection) {
				columns.add(column);
			}
		} else {
			for (Map<String, Object> row : rows) {
				columns.addAll(row.keySet());
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (Map<String, Object> row : rows) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : columns) {
				builder.add(row.get(column));
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<Map<String, Object>> rows = table(uri);
		Map<String, Object> row = new LinkedHashMap<>();
		for (String key : values.keySet()) {
			row.put(key, values.get(key));
		}
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
		for (Map<String, Object> row : rows) {
			for (String key : values.keySet()) {
				row.put(key, values.get(key));
			}
		}
		return rows.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
		table(uri).removeAll(rows);
		return rows.size();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
