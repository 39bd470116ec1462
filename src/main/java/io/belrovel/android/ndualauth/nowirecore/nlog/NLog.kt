/*
 * Logging helpers that print each message to standard output as one line: a fixed prefix, the
 * current thread's name, a three-letter level marker, then the text. Tagged overloads put the tag
 * before the message. Overloads taking an Activity ignore it and forward to a plain variant.
 */
package io.belrovel.android.ndualauth.nowirecore.nlog

import android.app.Activity

private val LOG_PREFIX = "hjjo"

fun log(msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][log] - $msg")
}

fun log(tag: String, msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][log] - $tag $msg")
}

fun logi(msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][inf] - $msg")
}

fun logi(tag: String, msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][inf] - $tag $msg")
}

fun logw(msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][wan] - $msg")
}

fun logw(tag: String, msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][wan] - $tag $msg")
}

/**
 * A call with only a message resolves to the overload without a default parameter, so this one
 * runs only when an activity argument is passed.
 */
fun logw(msg: String, activity: Activity? = null) {
    logi(msg)
}

fun loge(msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - $msg")
}

fun loge(tag: String, msg: String) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - $tag $msg")
}

fun loge(msg: String, activity: Activity? = null) {
    loge(msg)
}

fun loge(tag: String, msg: String, activity: Activity? = null) {
    loge(tag, msg)
}

/**
 * Puts the exception's simple class name in brackets before its message; a null message prints as
 * null.
 */
fun loge(e: Exception) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - [${e::class.java.simpleName}] ${e.message}")
}

fun loge(tag: String, e: Exception) {
    println("[$LOG_PREFIX][${Thread.currentThread().name}][err] - [${tag}] ${e.message}")
}

fun loge(e: Exception, activity: Activity? = null) {
    loge(e)
}

fun loge(tag: String, e: Exception, activity: Activity? = null) {
    loge(tag, e)
}
