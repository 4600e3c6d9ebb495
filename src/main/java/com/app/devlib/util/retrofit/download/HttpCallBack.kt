/*
 * Receives progress from FileUtils.saveFile as the bytes written so far against the body length.
 */
package com.app.devlib.util.retrofit.download

interface HttpCallBack {
    fun onLoading(isComplate: Boolean, current: Long, total: Long)
}
