/*
 * Serializable record that supplies its column values as ContentValues for BaseDao writes.
 */
package com.lanbetra.android.chat.sqllinte1.domain;

import android.content.ContentValues;

import java.io.Serializable;

public abstract class Domain implements Serializable
{
    public abstract ContentValues getContentValues();
}
