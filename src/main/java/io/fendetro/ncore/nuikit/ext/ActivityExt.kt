package io.fendetro.ncore.nuikit.ext

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast

/**
 * May be called from any thread; the toast is shown on the UI thread.
 */
fun Activity.toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

/**
 * Shows an alert titled with tag, or "Error" when tag is empty, on the UI thread.
 */
fun Activity.showError(tag: String, msg: String?) = runOnUiThread {
    AlertDialog.Builder(this)
        .setTitle(if (tag.isEmpty()) "Error" else tag)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

/**
 * The exception's message is the alert's message.
 */
fun Activity.showError(tag: String, e: java.lang.Exception) = showError(tag, e.message)
