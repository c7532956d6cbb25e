package com.lanbetra.android.chat.sqllinte1.domain;

import android.content.ContentValues;

/**
 * A row of the contactgroup table. Equality is by identity, because the contact list adapter uses
 * the group objects as map keys.
 */
public class ContactGroup extends Domain
{
    private static final long serialVersionUID = -2190354318746610842L;

    /**
     * Null until the group is stored; the table then assigns it by autoincrement.
     */
    private Integer id;

    private String name;

    private int sort;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getSort()
    {
        return sort;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    /**
     * Holds name, sort and id; the id is left out while it is null, so inserting a new group lets
     * the table assign the next id.
     */
    @Override
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // sort is a primitive, so a group whose sort was never set stores 0.
        values.put("sort", sort);
        if (id != null)
            values.put("id", id);
        return values;
    }

    /**
     * The name, which is what an ArrayAdapter shows for the group.
     */
    @Override
    public String toString()
    {
        // Null for a group without a name.
        return name;
    }
}
