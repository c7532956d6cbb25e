/*
 * Manages contact groups in the contactgroup table and the groupid column that ties contacts to
 * them. One shared instance comes from GetDao. findAllGroup fills an empty table with default
 * names from the app resources, giving ids 1 to n. delete moves a group's contacts to group 1
 * inside a transaction before removing the group. findContacts tells an empty group apart from an
 * unknown one by calling the inherited exist.
 */
package com.lanbetra.android.chat.sqllinte1.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.lanbetra.R;
import com.lanbetra.android.chat.SuleApplication;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.sqllinte1.domain.ContactGroup;
import com.lanbetra.android.chat.sqllinte1.domain.Domain;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupDao extends BaseDao
{
    /**
     * Shared instance created by GetDao on first use.
     */
    private static ContactGroupDao dao;


    /**
     * Creates the shared dao on the first call; any later call returns it and ignores the context
     * it passes.
     */
    public static ContactGroupDao GetDao(Context context)
    {
        if(dao == null)
            dao = new ContactGroupDao(context);
        return dao;
    }

    public ContactGroupDao(Context context)
    {
        super(context);
    }

    @Override
    protected String getUniqueKey()
    {
        // The id column is what the inherited update, delete and exist match on.
        return "id";
    }

    @Override
    protected String getTableName()
    {
        return "contactgroup";
    }

    /**
     * Moves the user's contact whose username equals contactTelephone into newGroupId and returns the
     * number of rows changed.
     */
    public int updateContactGroup(String user, String contactTelephone, int newGroupId)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("groupid", newGroupId);
        // Builds "user=? and username=?", and both values are bound as parameters.
        String whereClause = new StringBuffer(16).append("user").append("=? and ").append("username").append("=?").toString();
        // Writes to the contact table, not contactgroup; 0 means no contact of that user had that
        // username.
        return db.update("contact", cvs, whereClause, new String[]{user, contactTelephone});
    }

    public List<ContactGroup> findAllGroup()
    {
        String sql = new StringBuffer("select * from ").append("contactgroup").append(" order by ").append("id").toString();
        Cursor cursor = db.rawQuery(sql, null);
        List<ContactGroup> contactGroups = new ArrayList<ContactGroup>();

        // A non-empty table is returned as read; only an empty table leads to the seeding below.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ContactGroup _temp = new ContactGroup();
                _temp.setId(cursor.getInt(cursor.getColumnIndex("id")));
                _temp.setName(cursor.getString(cursor.getColumnIndex("name")));
                _temp.setSort(cursor.getInt(cursor.getColumnIndex("sort")));
                contactGroups.add(_temp);
            }
            cursor.close();
            return contactGroups;
        } else {
            cursor.close();
            // no groups stored yet: seed the table with the default group names
            String[] group_names =  SuleApplication.getContext().getResources().getStringArray(R.array.group_name);
            // The name at index i gets id and sort i + 1, so three names give ids 1, 2 and 3, and
            // id 1 is the group that delete falls back to.
            if(group_names != null && group_names.length > 0){
                for (int i = 0 ; i < group_names.length;i++){
                    ContactGroup cg = new ContactGroup();
                    cg.setName(group_names[i]);
                    cg.setSort(i + 1);
                    cg.setId(i + 1);
                    db.insert("contactgroup",null,cg.getContentValues());

                    contactGroups.add(cg);
                }
                return contactGroups;
            }
        }
        // Reached only when the table was empty and the resource array was null or empty, so the
        // list is empty.
        return contactGroups;
    }

    /**
     * Only ContactGroup domains are handled; any other Domain returns 0 and leaves the database
     * untouched.
     */
    @Override
    public int delete(Domain domain)
    {
        int count = 0;
        if (domain instanceof ContactGroup) {
            try {
                ContactGroup cg = (ContactGroup) domain;
                // move the group's contacts to group 1, then delete the group, in one transaction
                db.beginTransaction();
                ContentValues cvs = new ContentValues();
                cvs.put("groupid", 1);
                String whereClause = new StringBuffer(16).append("groupid").append("=?").toString();
                // Reassigning contacts first means no contact is left pointing at the removed
                // group's id.
                db.update("contact", cvs, whereClause, new String[]{String.valueOf(cg.getId())});
                whereClause = new StringBuffer(16).append("id").append("=?").toString();
                count = db.delete(getTableName(), whereClause, new String[]{String.valueOf(cg.getId())});
                // Without this mark, endTransaction rolls back both the reassignment and the
                // delete.
                db.setTransactionSuccessful();
            } finally {
                // Runs even when a statement throws, and commits only if setTransactionSuccessful
                // was reached.
                db.endTransaction();
            }
        }
        // Rows removed from contactgroup: 0 when no group had that id.
        return count;
    }

    /**
     * Returns the user's contacts in the group ordered by sign; an empty group gives null, and a group id not
     * found by exist throws SQLiteException.
     */
    public List<Contact> findContacts(String user, int groupid)
    {
        // Rows come back ordered by the sign column.
        String sql = new StringBuffer("select * from ").append("contact").append(" where ").append("user").append(" = ? and ").append("groupid").append(" = ? order by ").append("sign").toString();
        Cursor cursor = db.rawQuery(sql,new String[]{user, String.valueOf(groupid)});
        if(cursor.getCount() > 0)
        {
            List<Contact> contacts = new ArrayList<Contact>();
            while (cursor.moveToNext())
            {
                Contact _temp = new Contact();
                _temp.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                _temp.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
                _temp.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                _temp.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                _temp.setSign(cursor.getString(cursor.getColumnIndex("sign")));
                int net = cursor.getInt(cursor.getColumnIndex("net"));
                // net is stored as an integer, and only 1 counts as true.
                _temp.setNet( net == 1? true:false);
                contacts.add(_temp);
            }
            cursor.close();
            return contacts;
        }
        else
        {
            cursor.close();
            // exist queries contactgroup by id, because this class's table name and unique key are
            // contactgroup and id.
            boolean exist = super.exist(groupid);
            if(!exist)
                throw new SQLiteException("group [" + groupid + "] not exist.");
            else
                return null;
        }
    }

    /**
     * Returns the first row whose name equals groupName, or null when none matches. The query has
     * no order by, so if names repeat, it does not fix which row comes first.
     */
    @Override
    public ContactGroup getContactGroupByGroupName(String groupName) {
        String[] columns = {"id", "name", "sort"};
        String selection = "name=?";
        String[] selectionArgs = {groupName};
        Cursor cursor = db.query("contactgroup", columns, selection, selectionArgs, null, null, null);
        ContactGroup group = null;
        if (cursor.moveToNext()) {
            group = new ContactGroup();
            group.setId(cursor.getInt(cursor.getColumnIndex("id")));
            group.setName(cursor.getString(cursor.getColumnIndex("name")));
            group.setSort(cursor.getInt(cursor.getColumnIndex("sort")));
        }
        cursor.close();
        return group;
    }

    @Override
    public boolean updateGroupName(int id, String groupName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", groupName);
        // True when at least one row with that id was renamed; an unknown id gives false.
        return db.update("contactgroup", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0 ? true:false;
    }

}
