/*
 * Generic table access for the sqllinte1 domain objects, built on the db handle inherited from
 * DaoImpl. Subclasses supply a table name and a unique key column, and save, update, delete and
 * exist build their SQL from those two values. Update and delete pick the row through
 * DatabaseUtil.GetWhereString, so the domain's content values must hold the unique key column.
 * Subclasses also supply group lookup by name and group renaming.
 */
package com.lanbetra.android.chat.sqllinte1.dao;

import android.content.Context;
import android.database.Cursor;

import com.lanbetra.android.chat.sqllinte1.DatabaseUtil;
import com.lanbetra.android.chat.sqllinte1.domain.ContactGroup;
import com.lanbetra.android.chat.sqllinte1.domain.Domain;
import com.lanbetra.android.chat.sqllite.DaoImpl;

public abstract class BaseDao extends DaoImpl
{


    public BaseDao(Context context)
    {
        super(context);
    }

    /**
     * Column that identifies one row; update, delete and exist all match on it.
     */
    protected abstract String getUniqueKey();

    protected abstract String getTableName();

    /**
     * Inserts every column in the domain's content values and returns the row id that db.insert
     * gives back.
     */
    public long save(Domain domain)
    {
      return   db.insert(getTableName(),null, domain.getContentValues());
    }


    /**
     * The where clause takes the domain's own value for the unique key, e.g. key id with value 3
     * gives id=3, and the result is the number of rows db.update changed.
     */
    public int update(Domain domain)
    {
        String where = DatabaseUtil.GetWhereString(getUniqueKey(),domain);
        if(where != null && where.length() >= 0)
            return db.update(getTableName(),domain.getContentValues(),where,null);
        else
            return 0;
    }

    public int delete(Domain domain)
    {
        String where = DatabaseUtil.GetWhereString(getUniqueKey(),domain);
        if(where != null && where.length() >= 0 )
            return  db.delete(getTableName(),where,null);
        else
            return  0;
    }


    /**
     * Returns whether any row has the unique key equal to key.
     */
    public boolean exist(int key)
    {
        // The key is bound as a string parameter, and select 1 is used because only the number of
        // matching rows matters.
        String sql = new StringBuffer("select 1 from ").append(getTableName()).append(" where ").append(getUniqueKey()).append(" =  ?").toString();
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(key)});
        int count = cursor.getCount();
        // The cursor is closed before the count is tested so it is not left open.
        cursor.close();
        return count > 0 ? true:false;
    }

    protected abstract ContactGroup getContactGroupByGroupName(String groupName);
    protected abstract boolean updateGroupName(int id , String groupName);
}
