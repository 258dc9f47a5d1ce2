/*
 * Holds process-wide playback state for the widgets. cacheData keeps the latest metadata, playback
 * state and position bundles, and the getters parse these on each call. Alongside them it keeps a
 * per-widget enabled flag and a per-widget track identity. clearCachedData resets everything
 * together.
 */
package com.taltato.cardwidget.mediaplayer.utils

import android.os.Bundle
import android.util.SparseArray
import com.taltato.cardwidget.mediaplayer.entity.MusicPlaybackState
import com.taltato.cardwidget.mediaplayer.entity.MusicPlayingPosition
import com.taltato.commBase.mediaplayer.entity.IMusicDataDTO
import com.taltato.commBase.mediaplayer.entity.MusicMetaData

object MusicDataHelper {

    /**
     * Each of these three holds only the latest bundle of its kind, and a newer one replaces it.
     */
    private var musicMetaData: Bundle? = null
    private var musicPlaybackState: Bundle? = null
    private var playingPosition: Bundle? = null
    /**
     * A missing key means the widget was never recorded, which isIsWidgetEnabled reports as null
     * instead of false.
     */
    private val widgetsEnableRecords = mutableMapOf<Int, Boolean>()

    /**
     * 一个widgetId对应一首歌
     */
    private var musicIdentifyMap = SparseArray<String>(1)

    /**
     * 曲播数据缓存
     *
     */
    fun cacheData(bundleData: Bundle) {
        // The first kind that matches wins. A bundle that matches none of them is silently
        // dropped.
        when {
            MusicMetaData.belongTo(bundleData) -> musicMetaData = bundleData
            MusicPlaybackState.belongTo(bundleData) -> musicPlaybackState = bundleData
            MusicPlayingPosition.belongTo(bundleData) -> playingPosition = bundleData
        }
    }


    fun getCachedData(): Triple<Bundle?, Bundle?, Bundle?> {
        return Triple(musicMetaData, musicPlaybackState, playingPosition)
    }

    /**
     * 获取正常播放的的app名字
     */
    fun getAppName(): String? {
        return musicMetaData?.let {
            (parseMusicData(it) as? MusicMetaData)?.packageName
        }
    }


    /**
     * 获取曲播状态
     */
    fun getPlaybackState(): Int? {
        return musicPlaybackState?.let {
            (parseMusicData(it) as? MusicPlaybackState)?.state
        }
    }

    /**
     * 清空数据
     */
    fun clearCachedData() {
        // The cached bundles are emptied rather than set to null, so getCachedData still returns
        // the same bundle objects, now with no contents.
        widgetsEnableRecords.clear()
        musicMetaData?.clear()
        musicPlaybackState?.clear()
        playingPosition?.clear()
        musicIdentifyMap.clear()
    }

    /**
     * 区别不同的数据类型然后进行数据转换
     */
    fun parseMusicData(bundleData: Bundle): IMusicDataDTO? {
        // The order matches cacheData, so a bundle is parsed as the same kind it was cached as.
        return when {
            MusicMetaData.belongTo(bundleData) -> MusicMetaData.parseData(bundleData)
            MusicPlaybackState.belongTo(bundleData) -> MusicPlaybackState.parseData(bundleData)
            MusicPlayingPosition.belongTo(bundleData) -> MusicPlayingPosition.parseData(bundleData)
            else -> null
        }
    }

    fun setWidgetEnabled(widgetId: Int, enabled: Boolean) {
        widgetsEnableRecords[widgetId] = enabled
    }

    fun isWidgetEnabled(widgetId: Int): Boolean? {
        return widgetsEnableRecords[widgetId]
    }

    /**
     * Each widget id holds one identity, and a later call replaces the earlier one.
     */
    fun markMusicFlag(widgetId: Int, data: MusicMetaData) {
        musicIdentifyMap.put(widgetId, data.musicIdentity)
    }

    fun getMusicFlag(widgetId: Int): String? {
        return musicIdentifyMap[widgetId]
    }
}
