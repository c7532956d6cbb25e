/*
 * Builds a SQL where clause of the form key=value for a domain object, taking the value from that
 * object's content values under the given key.
 */
package com.lanbetra.android.chat.sqllinte1;

import android.content.ContentValues;

import com.lanbetra.android.chat.sqllinte1.domain.Domain;

public class DatabaseUtil
{

    public static String GetWhereString(String key,Domain domain)
    {
        StringBuffer temp_where = new StringBuffer();
        ContentValues contentValues = domain.getContentValues();
        temp_where.append(key).append("=").append(contentValues.get(key));
        return temp_where.toString();
    }

}
