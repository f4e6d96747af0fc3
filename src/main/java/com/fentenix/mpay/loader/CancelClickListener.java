/*
 * Handles the button on the update-wait dialog: a click cancels the dialog it belongs to and
 * leaves the plugin manager untouched.
 */
package com.fentenix.mpay.loader;

import android.content.DialogInterface;

final class CancelClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final PayPluginManager manager;

    CancelClickListener(PayPluginManager pluginmanager)
    {
        manager = pluginmanager;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.cancel();
    }
}
