/*
 * Top-level logging helpers print one line to standard output as [prefix][thread name][level] -
 * optional [tag] message, with the levels log, inf, wan and err. Overloads that take an Activity
 * also show the message on screen. The warning variant prints and also toasts. The error variants
 * show the message through showError and print to the console only when no Activity is given.
 */
package io.fendetro.ncore.nlog

import android.app.Activity

import io.fendetro.ncore.nuikit.ext.showError
import io.fendetro.ncore.nuikit.ext.toast

private const val LOG_PREFIX: String = "hjjo"

fun log(msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][log] - $msg")

fun log(tag: String, msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][log] - [$tag] $msg")

fun logi(msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][inf] - $msg")

fun logi(tag: String, msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][inf] - [$tag] $msg")

fun logw(msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][wan] - $msg")

fun logw(tag: String, msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][wan] - [$tag] $msg")

/**
 * A call with only a message resolves to the one-parameter logw above, because Kotlin prefers the
 * overload that needs no default arguments.
 */
fun logw(msg: String, activity: Activity? = null) {
    logi(msg)

    if(activity != null)
        activity.toast(msg)
}

fun loge(msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - $msg")

fun loge(tag: String, msg: String) = println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - [$tag] $msg")

fun loge(msg: String, activity: Activity? = null) {
    if(activity != null)
        activity.showError("", msg)
    else
        loge(msg)
}

fun loge(tag: String, msg: String, activity: Activity? = null) {
    if(activity != null)
        activity.showError(tag, msg)
    else
        loge(tag, msg)
}

/**
 * The exception's simple class name stands in as the tag, and a null message prints as null.
 */
fun loge(e: java.lang.Exception) = println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - [${e.javaClass.simpleName}] ${e.message}")

fun loge(tag: String, e: java.lang.Exception) = println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - [${tag}] ${e.message}")

fun loge(e: java.lang.Exception, activity: Activity? = null) {
    if(activity != null)
        activity.showError("", e.message)
    else
        loge(e)
}

fun loge(tag: String, e: java.lang.Exception, activity: Activity? = null) {
    if(activity != null)
        activity.showError(tag, e)
    else
        loge(tag, e)
}
