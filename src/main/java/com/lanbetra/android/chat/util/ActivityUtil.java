/*
 * Static helpers that activities share. One pair inflates the conversations menu and routes its
 * item clicks to compose, contacts, settings or search, so an activity can hand its options-menu
 * callbacks to them. The other pair shows a one-button alert and a short toast.
 */
package com.lanbetra.android.chat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ComposeActivity;
import com.lanbetra.android.chat.activity.ContactsListActivity;
import com.lanbetra.android.chat.activity.SettingActivity;

public class ActivityUtil {

    /**
     * Handles the shared menu items.
     */
    public static boolean OnMenuItemClicked(Activity caller, MenuItem item) {
        
        // One Intent is reused; each branch sets only its target class before starting it.
        Intent intent = new Intent();

        switch (item.getItemId()) {
        case R.id.compose_menu:
            intent.setClass(caller, ComposeActivity.class);
            caller.startActivity(intent);
            break;
        case R.id.contacts_menu:
            intent.setClass(caller, ContactsListActivity.class);
            caller.startActivity(intent);
            break;
        case R.id.settings_menu:
            intent.setClass(caller, SettingActivity.class);
            caller.startActivity(intent);
            break;
        case R.id.search_menu:
            // Search goes through the activity's own search request, not an Intent.
            caller.onSearchRequested();
            break;
        default:
            break;
        }

        // Returns true even for unknown item ids, so every item is reported as handled.
        return true;
    }

    /**
     * Add menu item to the options menu.
     */
    public static boolean OnCreateOptionsMenu(Activity caller, Menu menu) {
        MenuInflater inflater = caller.getMenuInflater();
        // Inflates R.menu.conversations, which holds the ids that OnMenuItemClicked switches on.
        inflater.inflate(R.menu.conversations, menu);
        return true;
    }

    /**
     * android alert, can take care on-event by give the listener
     * @param listener takes null value
     */
    public static AlertDialog alert(Context context, String msg,
                                    DialogInterface.OnClickListener listener) {

        // With no listener given, the OK button just cancels and dismisses the dialog.
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            };
        }

        // show() both displays the dialog and returns it, so the caller gets an already visible
        // dialog.
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.sule_alert)).setMessage(msg)
                .setPositiveButton(context.getString(R.string.setting_dialog_ok), listener).show();
    }

    /**
     * Shows a short toast.
     */
    public static void toast(Context con, String msg) {

        Toast.makeText(con, msg, Toast.LENGTH_SHORT).show();
    }

}
