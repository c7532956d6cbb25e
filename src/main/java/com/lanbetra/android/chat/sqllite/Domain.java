/*
 * Contract for storable objects: table name, unique-key column values, and the row data to write.
 */
package com.lanbetra.android.chat.sqllite;

import android.content.ContentValues;

import java.util.Map;

public interface Domain
{
    Map<String,Object> getUniqueKey();

    String getTableName();

    ContentValues getDBData();
}
