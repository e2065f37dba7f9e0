// Stands in for OkGo's database cookie store (OkGo is not served by any registry); a plain
// stand-in: the same write-through store as SPCookieStore, kept in its own preferences file
// instead of a database.
package com.lzy.okgo.cookie.store;

import android.content.Context;

public class DBCookieStore extends SPCookieStore {

    public DBCookieStore(Context context) {
        super(context, "okgo_db_cookie");
    }
}
