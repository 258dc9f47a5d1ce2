/*
 * Hosts a music-player card that shows one of three layers: an authorization guide text, a Lottie
 * start-up cover, or the pager with track data. Bundles arriving through onDataChanged are cached
 * in MusicDataHelper and parsed into metadata, playback state or position. Each playback state
 * runs updateStartUpViewState, which picks the layer from the notification-auth check, the
 * widget-enabled flag and whether the music app is installed. Tapping the cover drives
 * AnimStateHandler through IDLE, FORWARD, STANDBY and REVERSE; a tap during STANDBY records the
 * widget as enabled, replays cached data and fades the pager in. Control taps are sent as bundles
 * through callRemoteService in IO_SCOPE, and a package receiver, registered while attached,
 * re-picks the layer when the music app is added or removed.
 */
package com.taltato.cardwidget.mediaplayer.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat

import com.airbnb.lottie.LottieAnimationView
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.cardwidget.R
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.cardwidget.mediaplayer.IMediaController
import com.taltato.cardwidget.mediaplayer.entity.MusicControlEvent
import com.taltato.cardwidget.mediaplayer.entity.MusicPlaybackState
import com.taltato.cardwidget.mediaplayer.entity.MusicPlayingPosition
import com.taltato.cardwidget.mediaplayer.entity.PlaybackStateAction
import com.taltato.cardwidget.mediaplayer.utils.isAppExist
import com.taltato.cardwidget.mediaplayer.utils.MusicDataHelper
import com.taltato.cardwidget.util.ToastUtil
import com.taltato.cardwidget.util.UiUtil
import com.taltato.commBase.mediaplayer.entity.MusicMetaData
import com.taltato.commBase.utils.IO_SCOPE
import com.taltato.commBase.widgetview.IWidgetRemovedCallback

import java.lang.ref.WeakReference
import java.util.function.Consumer

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Registers itself with the pager as its IMediaController, so the pager's previous, next, play and
 * pause taps come back here. As IWidgetRemovedCallback it drops the shared cached data once every
 * widget view is gone.
 */
class MediaPlayerContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RemoteServiceView(context, attrs, defStyleAttr, defStyleRes), IMediaController,
    IWidgetRemovedCallback {

    companion object {
        private const val TAG = "MediaPlayerContainer"
        private const val MSG_ANIM_STATE_SWITCH = 1001
        /**
         * KEY_IS_WIDGET_ID_ENABLED serves both as the request key and as the reply key read in
         * isWidgetEnabled.
         */
        private const val KEY_IS_WIDGET_ID_ENABLED = "is_widget_id_enabled"
        private const val KEY_MUSIC_CONTROL_EVENT = "music_control_event"
        private const val KEY_SET_ENABLED_WIDGET_ID = "set_enabled_widget_id"

        /**
         * STANDBY_STATE is the delay, in milliseconds, between entering STANDBY and the queued
         * REVERSE message; those 3000 ms are the window for the confirming second tap.
         */
        private const val DURATION_STANDBY_STATE = 3_000L
        private const val DURATION_MEDIA_PLAYER_FADE_IN = 250L
        private const val DURATION_COVER_FADE_OUT = 150L

        /**
         * Applied as (0.3 * 255).toInt() = 76 of the tint's alpha channel for a skip direction the
         * player does not support.
         */
        private const val SWITCH_ICON_DISABLE_ALPHA = 0.3f
    }

    /**
     * Declaration order matters: isStartUpAnimationRunning compares ordinals, so FORWARD, STANDBY
     * and REVERSE, which lie strictly between IDLE and FINISH, count as running.
     */
    enum class StartUpState {
        IDLE, FORWARD, STANDBY, REVERSE, FINISH
    }

    /**
     *  Custom attributes
     */
    private var openMusicTip: String? = null
    private var guideNotifAuth: String? = null
    /**
     * Stays null unless getRemoteResource assigns it, and the -1 fallback there has the same
     * effect as null: onDraw clips only for radii above 0.
     */
    private var containerCornerRadius: Float? = null

    /**
     * Null until setWidgetId; while null the enabled check yields false, so only the guide or the
     * start-up cover can show.
     */
    private var widgetId: Int? = null

    private lateinit var authorizeGuideCover: TextView

    private lateinit var mediaPlayerView: MediaPlayerPagerView

    private lateinit var startUpCover: LottieAnimationView

    /**
     * setOnClickListener is overridden to store the listener here, so callers' listeners fire from
     * taps on the authorization guide cover and not from the container itself.
     */
    private var authGuideClickListener: OnClickListener? = null

    /**
     * The pager is told it is visible only while this flag and mediaPlayerViewVisible are both
     * true.
     */
    private var cardContainerVisible: Boolean = true

    private var mediaPlayerViewVisible = false

    private val animInterpolator = PathInterpolator(0.9f, 0.01f, 0.13f, 1.0f)

    private var displayRatio = 1.0f

    /**
     * Result of the last installed-app check; while it is false, each new metadata bundle triggers
     * a recheck and a fresh layer choice.
     */
    private var isAppExist = true

    /**
     * Handles both added and removed packages. For a package: URI the scheme-specific part is the
     * bare package name, which is compared with MusicDataHelper.appName before re-picking the
     * layer from the cached playback state.
     */
    private val packageRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED -> {
                    val removedPackageName = intent.data?.schemeSpecificPart
                    if (removedPackageName != null && MusicDataHelper.appName == removedPackageName) {
                        MusicDataHelper.playbackState?.let { updateStartUpViewState(it) }
                    }
                }
            }
        }
    }

    /**
     * The order is needed: initView assigns startUpCover, which the handler captures, so building
     * the handler earlier would read an uninitialized lateinit property.
     */
    init {
        getRemoteResource(attrs, context)

        val container = LayoutInflater.from(context).inflate(
            R.layout.mediaplayer_widget_container, this, false
        )

        background = AppCompatResources.getDrawable(container.context, R.drawable.color_media_container_bg)
        addView(container)

        initView(container)

        animHandler = AnimStateHandler(startUpCover, Looper.getMainLooper())
    }

    /**
     * setWillNotDraw(false) is needed so onDraw runs for this view group and can apply the corner
     * clip. The keys of the map returned below are matched against this module's R.attr ids, and
     * each value is passed on to read that attribute.
     */
    private fun getRemoteResource(attrs: AttributeSet, context: Context) {
        setWillNotDraw(false)

        val resourceIdMap = ResourcesHelper.mapAttrs(
            attrs, mapOf(
                ResourcesHelper.getAttrId(context, "openMusicTip") to R.attr.openMusicTip,
                ResourcesHelper.getAttrId(context, "guideNotifAuth") to R.attr.guideNotifAuth,
                ResourcesHelper.getAttrId(context, "containerCornerRadius") to R.attr.containerCornerRadius
            )
        )

        resourceIdMap.forEach { entry ->
            val index = entry.key
            when (index) {
                R.attr.openMusicTip -> openMusicTip = ResourcesHelper.getString(context, attrs, entry.value)
                R.attr.guideNotifAuth -> guideNotifAuth = ResourcesHelper.getString(context, attrs, entry.value)
                R.attr.containerCornerRadius -> containerCornerRadius =
                    ResourcesHelper.getFloat(context, attrs, entry.value, -1F)
            }
        }
    }

    /**
     * Pairs with the unregister in onDetachedFromWindow. A failure here is swallowed without a
     * log; the later unregister of a receiver that was never registered then fails and is logged
     * there.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runCatching {
            context.registerReceiver(packageRemovedReceiver, getPkgInstallIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        runCatching {
            context.unregisterReceiver(packageRemovedReceiver)
        }.onFailure {
            Log.e(TAG, "onDetachedFromWindow error: ${it.message}")
        }
    }

    /**
     * The clip is set after super.onDraw, so it shapes what is drawn afterwards on this canvas.
     * Example: a 300 x 200 view with a radius of 24 gets corners rounded by 24 px.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        containerCornerRadius?.let { radius ->
            if (radius > 0f) {
                val path = Path().apply {
                    addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
                }
                canvas.clipPath(path)
            }
        }
    }

    /**
     * Besides binding views, initView registers a one-shot global layout listener: after the first
     * layout it replays the cached bundles and removes itself, so a fresh view shows the last
     * known data before any new bundle arrives.
     */
    private fun initView(container: View) {
        mediaPlayerView = container.findViewById(R.id.media_player_pager_view)
        authorizeGuideCover = container.findViewById(R.id.authorize_guide_cover)
        startUpCover = container.findViewById(R.id.startup_cover)

        mediaPlayerView.addMediaController(this)
        authorizeGuideCover.setOnClickListener {
            authGuideClickListener?.onClick(it)
        }

        // The Lottie asset is chosen once, from the theme at construction time.
        val dark = context.run {
            UiUtil.isDarkTheme(this)
        }
        startUpCover.setAnimation(
            if (dark) {
                R.raw.music_enter_initial_state_dark
            } else {
                R.raw.music_enter_initial_state_light
            }
        )

        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                applyCachedData()
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onCardVisibilityChanged(visibility: Boolean) {
        super.onCardVisibilityChanged(visibility)
        Log.d(TAG, "onCardVisibilityChanged: $visibility")
        cardContainerVisible = visibility
        notifyMediaPlayerVisibilityChanged()
    }

    private fun notifyMediaPlayerVisibilityChanged() {
        mediaPlayerView.onMediaPlayerVisibilityChanged(cardContainerVisible && mediaPlayerViewVisible)
    }

    private fun onMediaPlayerViewShown() {
        mediaPlayerViewVisible = true
        notifyMediaPlayerVisibilityChanged()
    }

    /**
     * Caching happens before the availability check, so even a bundle that is not applied below is
     * handed to MusicDataHelper. Metadata updates the pager and the skip icons, a playback state
     * re-picks the layer, and a position moves the progress.
     */
    override fun onDataChanged(data: Bundle) {
        MusicDataHelper.cacheData(data)

        // 控件不可用时只更新播放状态
        if (MusicDataHelper.playbackState?.let { state -> !isWidgetAvailable(state) } == true) {
            updatePlayStateIfNotAvailable(data)
            return
        }

        when (val information = MusicDataHelper.parseMusicData(data)) {
            is MusicMetaData -> {
                mediaPlayerView.updateMusicMetaData(information, false)
                updateSwitchIconByAction(information.supportPlaybackActions)
                // Only rechecks while the app was last seen as missing; a found app then re-picks
                // the layer from the cached state.
                if (!isAppExist) {
                    isAppExist = isMusicAppExist()
                    MusicDataHelper.playbackState?.let { updateStartUpViewState(it) }
                }
            }

            is MusicPlaybackState -> {
                updateMusicPlayingState(information.state)
            }

            is MusicPlayingPosition -> {
                setMusicPlayingPosition(information.playingPosition)
            }

            else -> {
                // Handle unknown DTO type
                Log.e(TAG, "Unsupported data type.")
            }
        }
    }

    /**
     * Tints two layers of the pager's background LayerDrawable; if the background is not a
     * LayerDrawable or a layer id is missing, that icon is left unchanged. A supported direction
     * gets full alpha and an unsupported one gets SWITCH_ICON_DISABLE_ALPHA.
     */
    private fun updateSwitchIconByAction(actions: Byte) {
        val updatePreviousIcon: (Int, Float) -> Unit = { color, alpha ->
            val layerDrawable = mediaPlayerView.background as? LayerDrawable
            val preIcon = layerDrawable?.findDrawableByLayerId(R.id.media_play_previous_icon)
            preIcon?.let {
                // Example: a color with alpha 0.3 gives (0.3 * 255).toInt() = 76, since toInt
                // truncates 76.5.
                val gradientColor = ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())
                val wrappedDrawable = DrawableCompat.wrap(it)
                DrawableCompat.setTint(wrappedDrawable, gradientColor)
            }
        }
        val updateNextIcon: (Int, Float) -> Unit = { color, alpha ->
            val layerDrawable = mediaPlayerView.background as? LayerDrawable
            val preIcon = layerDrawable?.findDrawableByLayerId(R.id.media_play_next_icon)
            preIcon?.let {
                val gradientColor = ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())
                val wrappedDrawable = DrawableCompat.wrap(it)
                DrawableCompat.setTint(wrappedDrawable, gradientColor)
            }
        }
        val color = context.applicationContext.resources.getColor(R.color.color_media_switch_icon, null)
        // For this exact value both icons get full alpha without consulting PlaybackStateAction.
        if (actions == (-128).toByte()) {
            updatePreviousIcon(color, 1f)
            updateNextIcon(color, 1f)
            return
        }
        val supportSkipPre = PlaybackStateAction.supportSlidePrevious(actions)
        val supportSkipNext = PlaybackStateAction.supportSlideNext(actions)
        if (supportSkipPre) {
            updatePreviousIcon(color, 1f)
        } else {
            updatePreviousIcon(color, SWITCH_ICON_DISABLE_ALPHA)
        }
        if (supportSkipNext) {
            updateNextIcon(color, 1f)
        } else {
            updateNextIcon(color, SWITCH_ICON_DISABLE_ALPHA)
        }
    }

    /**
     * Metadata and position bundles fall into the empty branch, so they change nothing on screen
     * here, though onDataChanged has already cached them.
     */
    private fun updatePlayStateIfNotAvailable(data: Bundle) {
        when (val information = MusicDataHelper.parseMusicData(data)) {
            is MusicPlaybackState -> updateMusicPlayingState(information.state)
            else -> {
            }
        }
    }

    /**
     * The bundle is built and sent in a coroutine launched in IO_SCOPE, so this method returns
     * without waiting for the remote call.
     */
    override fun onMusicSwitch(previous: Boolean) {
        IO_SCOPE.launch {
            callRemoteService(Bundle().apply {
                val musicControlEvent = if (previous) {
                    MusicControlEvent.PREVIOUS.event
                } else {
                    MusicControlEvent.NEXT.event
                }
                putString(KEY_MUSIC_CONTROL_EVENT, musicControlEvent)
            })
        }
    }

    /**
     * play = true sends PLAY and false sends PAUSE, under the same key as the skip events.
     */
    override fun onPlayStateSwitch(play: Boolean) {
        IO_SCOPE.launch {
            callRemoteService(Bundle().apply {
                val musicControlEvent = if (play) {
                    MusicControlEvent.PLAY.event
                } else {
                    MusicControlEvent.PAUSE.event
                }
                putString(KEY_MUSIC_CONTROL_EVENT, musicControlEvent)
            })
        }
    }

    /**
     * Metadata is replayed first so the pager holds the track before the state bundle re-picks the
     * layer. Each bundle goes back through onDataChanged, so the availability rule applies to
     * replayed data too.
     */
    private fun applyCachedData() {
        val (metaBundle, stateBundle, playingPositionBundle) = MusicDataHelper.getCachedData()
        metaBundle?.let { onDataChanged(it) }
        stateBundle?.let { onDataChanged(it) }
        playingPositionBundle?.let { onDataChanged(it) }
    }

    /**
     * The animated path does not touch the guide cover: it is reached from the start-up cover's
     * STANDBY tap, after showStartUpView has set the guide GONE. The cover fades out over 150 ms
     * and the pager fades in over 250 ms with one shared interpolator; the cover goes GONE when
     * its fade ends.
     */
    private fun showMediaPlayerViewPager(state: Int, animator: Boolean) {
        onMediaPlayerViewShown()
        // 未连接服务的状态下禁止水平滑动
        mediaPlayerView.disableHScroll(!MusicPlaybackState.isConnected(state))
        if (animator) {
            val fadeOutAnimator = ObjectAnimator.ofFloat(startUpCover, "alpha", 1f, 0f).apply {
                duration = DURATION_COVER_FADE_OUT
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        startUpCover.visibility = GONE
                    }
                })
            }
            val fadeInAnimator = ObjectAnimator.ofFloat(mediaPlayerView, "alpha", 0f, 1f).apply {
                duration = DURATION_MEDIA_PLAYER_FADE_IN
            }
            // Made visible before the set starts; the fade-in animator sets its alpha from 0, so
            // it is not drawn at full opacity first.
            mediaPlayerView.visibility = VISIBLE
            AnimatorSet().apply {
                playTogether(fadeOutAnimator, fadeInAnimator)
                interpolator = animInterpolator
                start()
            }
        } else {
            authorizeGuideCover.visibility = GONE
            startUpCover.visibility = GONE
            mediaPlayerView.visibility = VISIBLE
        }
    }

    /**
     * Priority: a needed notification auth shows the guide; an enabled widget with its music app
     * installed shows the pager; anything else shows the start-up cover. Example: an enabled
     * widget whose app was uninstalled gets the cover, and tapping it shows openMusicTip.
     */
    private fun updateStartUpViewState(state: Int, confirmClick: () -> Unit) {
        val isEnabledWidget = widgetId?.let(::isWidgetEnabled) ?: false
        Log.d(TAG, "updateStartUpViewState isEnabledWidget: $isEnabledWidget, widgetId: $widgetId, state: $state")
        when {
            MusicPlaybackState.needNotificationAuth(state) -> {
                mediaPlayerViewVisible = false
                showAuthorizationGuideView()
            }

            isEnabledWidget && isMusicAppExist() -> showMediaPlayerViewPager(state, false)
            else -> {
                mediaPlayerViewVisible = false
                showStartUpView(state, confirmClick)
            }
        }
    }

    /**
     * Yields false when appName is null, and stores each result in isAppExist as a side effect.
     */
    private fun isMusicAppExist(): Boolean {
        return (MusicDataHelper.appName?.let(context::isAppExist) ?: false).also {
            isAppExist = it
        }
    }

    /**
     * On a cache miss, isWidgetEnabled starts a remote query and answers false for this call, so
     * the widget counts as unavailable until the reply comes in.
     */
    private fun isWidgetAvailable(playbackState: Int): Boolean {
        val enabledWidget = widgetId?.let(::isWidgetEnabled) ?: false
        val needNotificationAuth = MusicPlaybackState.needNotificationAuth(playbackState)

        return enabledWidget && !needNotificationAuth
    }

    /**
     * Binds the click listener with the current state on each call, so taps are judged against the
     * latest state. A cycle already in FORWARD, STANDBY or REVERSE is left to finish; otherwise an
     * IDLE message clears queued messages and rewinds the cover.
     */
    private fun showStartUpView(state: Int, confirmClick: () -> Unit) {
        mediaPlayerView.disableHScroll(true)
        authorizeGuideCover.visibility = GONE
        mediaPlayerView.visibility = INVISIBLE
        startUpCover.visibility = VISIBLE
        // Reset because the animated fade in showMediaPlayerViewPager leaves the cover at alpha 0.
        startUpCover.alpha = 1f
        onClickStartUpView(state, confirmClick)
        if (isStartUpAnimationRunning()) return

        animHandler.sendStartUpStateMessage(StartUpState.IDLE, 0)
        animHandler.curStartUpState = StartUpState.IDLE
    }

    /**
     * A null guideNotifAuth leaves the guide with empty text.
     */
    private fun showAuthorizationGuideView() {
        mediaPlayerView.disableHScroll(true)
        mediaPlayerView.visibility = INVISIBLE
        startUpCover.visibility = GONE
        authorizeGuideCover.visibility = VISIBLE
        authorizeGuideCover.text = guideNotifAuth
    }

    /**
     * When the music service needs enabling or the app is missing, a tap only shows the tip.
     * Otherwise the first tap in IDLE starts the forward animation, a tap in STANDBY confirms, and
     * taps in FORWARD, REVERSE or FINISH are ignored.
     */
    private fun onClickStartUpView(state: Int, confirmPlay: () -> Unit) {
        startUpCover.setOnClickListener {
            if (MusicPlaybackState.needEnableMusicService(state) || !isMusicAppExist()) {
                openMusicTip?.let { ToastUtil.showToast(context.applicationContext, it) }
                return@setOnClickListener
            }

            when (animHandler.curStartUpState) {
                StartUpState.IDLE -> {
                    animHandler.sendStartUpStateMessage(animHandler.switchNextState(), 0)
                }

                StartUpState.STANDBY -> {
                    // Set synchronously, before the message is handled, so a quick second tap
                    // already falls into the ignored branch.
                    animHandler.curStartUpState = StartUpState.FINISH
                    animHandler.sendStartUpStateMessage(StartUpState.FINISH, 0)
                    confirmPlay()
                }

                else -> {}
            }
        }
    }

    /**
     * Cached metadata, when present and parseable, takes precedence over the argument.
     */
    fun setMusicMetaData(data: MusicMetaData) {
        val cachedMetaData = MusicDataHelper.getCachedData().first
            ?.let { MusicDataHelper.parseMusicData(it) } as? MusicMetaData
        mediaPlayerView.updateMusicMetaData(cachedMetaData ?: data, false)
    }

    fun setDisplayRatio(ratio: Float) {
        displayRatio = ratio
        mediaPlayerView.updateDisplayRatio(displayRatio)
        updateDisplayRatio(ratio)
    }

    /**
     * Scales from fixed base sizes: text 53 px and icon insets 81 px times the ratio. Example: a
     * ratio of 0.5 gives 26.5 px text and roundToInt(40.5) = 41 px, applied as the start inset of
     * the previous icon and the end inset of the next icon.
     */
    private fun updateDisplayRatio(ratio: Float) {
        authorizeGuideCover.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 53)
        mediaPlayerView.background.let { background ->
            if (background !is LayerDrawable) return@let
            val scale = ratio * 81
            val insetStart = scale.roundToInt()
            val insetEnd = insetStart
            val preIconIndex = background.findIndexByLayerId(R.id.media_play_previous_icon)
            val nextIconIndex = background.findIndexByLayerId(R.id.media_play_next_icon)
            background.setLayerInsetStart(preIconIndex, insetStart)
            background.setLayerInsetEnd(nextIconIndex, insetEnd)
        }
    }

    /**
     * As in setMusicMetaData, a cached playback state takes precedence over the passed state.
     */
    fun setMusicPlayingState(state: Int) {
        val playingState = MusicDataHelper.getCachedData().second?.let {
            (MusicDataHelper.parseMusicData(it) as? MusicPlaybackState)?.state
        } ?: state
        mediaPlayerView.updatePlayBackState(playingState)
        updateStartUpViewState(playingState)
    }

    private fun updateMusicPlayingState(state: Int) {
        mediaPlayerView.updatePlayBackState(state)
        updateStartUpViewState(state)
    }

    /**
     * The confirm action runs in this order: recordEnabledWidget first, so the replayed bundles
     * meet an enabled flag and pass onDataChanged's availability check; then the replay; then the
     * animated reveal.
     */
    private fun updateStartUpViewState(state: Int) {
        updateStartUpViewState(state) {
            recordEnabledWidget()
            applyCachedData()
            showMediaPlayerViewPager(state, true)
        }
    }

    /**
     * Marks the widget enabled locally first, then tells the remote service in IO_SCOPE; with no
     * widgetId nothing happens.
     */
    private fun recordEnabledWidget() {
        widgetId?.let { id ->
            MusicDataHelper.setWidgetEnabled(id, true)
            IO_SCOPE.launch {
                callRemoteService(Bundle().apply {
                    putInt(KEY_SET_ENABLED_WIDGET_ID, id)
                })
            }
        }
    }

    /**
     * A cached answer is returned directly. On a miss, a remote query is sent and false is
     * returned now; the callback stores the reply (false if absent) and re-picks the layer from
     * the cached playback state.
     */
    private fun isWidgetEnabled(widgetId: Int): Boolean {
        return MusicDataHelper.isWidgetEnabled(widgetId) ?: let {
            forceCallRemoteService(Bundle().apply {
                putInt(KEY_IS_WIDGET_ID_ENABLED, widgetId)
            }) {
                val isEnabled = it?.getBoolean(KEY_IS_WIDGET_ID_ENABLED) ?: false
                Log.d(TAG, "CallRemote isWidgetEnabled: $isEnabled")
                MusicDataHelper.setWidgetEnabled(widgetId, isEnabled)
                MusicDataHelper.playbackState?.let {
                    updateStartUpViewState(it)
                }
            }
            false
        }
    }

    fun setMusicPlayingPosition(position: Int) {
        mediaPlayerView.updateMusicPosition(position)
    }

    override fun setOnClickListener(callback: OnClickListener?) {
        authGuideClickListener = callback
    }

    /**
     * The id is also forwarded to the pager.
     */
    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
        mediaPlayerView.setWidgetId(widgetId)
    }

    fun setOpenAppListener(listener: Consumer<Triple<View, PendingIntent, String>>) {
        mediaPlayerView.setOpenAppListener(listener)
    }

    /**
     * IDLE, FINISH状态允许切换动画
     */
    private fun isStartUpAnimationRunning() =
        animHandler.curStartUpState > StartUpState.IDLE && animHandler.curStartUpState < StartUpState.FINISH

    /**
     * Assigned at the end of init, after initView has bound startUpCover.
     */
    private lateinit var animHandler: AnimStateHandler

    /**
     * Runs on the main looper and holds the cover through a WeakReference, so messages queued for
     * up to 3 s do not keep it strongly reachable. A cycle runs IDLE to FORWARD (play), STANDBY
     * (hold), REVERSE (play backward) and back to IDLE, or ends early at FINISH.
     */
    class AnimStateHandler(startUpCover: LottieAnimationView, looper: Looper) : Handler(looper) {

        private val mStartUpCover = WeakReference(startUpCover)

        /**
         * Written both by this handler and by the outer view's click and show logic.
         */
        var curStartUpState: StartUpState = StartUpState.IDLE

        /**
         * FORWARD does not set curStartUpState here, because the sender already advanced it
         * through switchNextState. REVERSE sets it because that message arrives late from STANDBY.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_ANIM_STATE_SWITCH) {
                val lottieView = mStartUpCover.get() ?: return

                when (msg.obj as? StartUpState) {
                    // Forces forward speed and rewinds to frame 0 before playing; at the end the
                    // listener advances to STANDBY and sends it.
                    StartUpState.FORWARD -> {
                        if (lottieView.speed < 0) {
                            lottieView.reverseAnimationSpeed()
                        }
                        lottieView.progress = 0f
                    }

                    // Plays nothing, leaving the cover on its last frame, and queues REVERSE after
                    // DURATION_STANDBY_STATE; the return skips the listener and the playback
                    // below.
                    StartUpState.STANDBY -> {
                        sendStartUpStateMessage(StartUpState.REVERSE, DURATION_STANDBY_STATE)
                        return
                    }

                    // Starts from the last frame with negative speed so the animation plays
                    // backward to frame 0.
                    StartUpState.REVERSE -> {
                        curStartUpState = StartUpState.REVERSE
                        lottieView.progress = 1f
                        if (lottieView.speed > 0) {
                            lottieView.reverseAnimationSpeed()
                        }
                    }

                    // removeCallbacksAndMessages(null) drops a pending delayed REVERSE, so a
                    // confirming tap in STANDBY cancels the automatic rewind. The cover is rewound
                    // to frame 0 without playing.
                    StartUpState.IDLE, StartUpState.FINISH -> {
                        removeCallbacksAndMessages(null)
                        if (lottieView.speed < 0) {
                            lottieView.reverseAnimationSpeed()
                        }
                        lottieView.progress = 0f
                        return
                    }

                    null -> return
                }

                // One-shot listener that removes itself. It reads curStartUpState when the
                // animation ends, so if the state was moved to FINISH or IDLE meanwhile, nothing
                // is scheduled. After REVERSE it moves the state to IDLE and restores forward
                // speed.
                lottieView.addAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        lottieView.removeAnimatorListener(this)
                        if (curStartUpState == StartUpState.FORWARD) {
                            sendStartUpStateMessage(switchNextState(), 0)
                        } else if (curStartUpState == StartUpState.REVERSE) {
                            switchNextState()
                            if (lottieView.speed < 0) {
                                lottieView.reverseAnimationSpeed()
                            }
                        }
                    }
                })
                lottieView.playAnimation()
            }
        }

        /**
         * A delay of 0 still posts through the queue, so the state change is handled after the
         * current main-thread work.
         */
        fun sendStartUpStateMessage(state: StartUpState, delay: Long) {
            val msg = Message.obtain()
            msg.what = MSG_ANIM_STATE_SWITCH
            msg.obj = state

            Log.d(TAG, "sendStartUpStateMessage curStartUpState: ${curStartUpState.name}")

            sendMessageDelayed(msg, delay)
        }

        /**
         * Advances curStartUpState and returns the new state, e.g. IDLE becomes FORWARD. Calling
         * it in FINISH throws IllegalStateException through error().
         */
        fun switchNextState(): StartUpState {
            return when (curStartUpState) {
                StartUpState.IDLE -> StartUpState.FORWARD
                StartUpState.FORWARD -> StartUpState.STANDBY
                StartUpState.STANDBY -> StartUpState.REVERSE
                StartUpState.REVERSE -> StartUpState.IDLE
                StartUpState.FINISH -> error("AnimStateHandler can't switchNextState to FINIFH.")
            }.also { curStartUpState = it }
        }
    }

    /**
     * The package data scheme is required because package broadcasts carry a package: URI and
     * would not match the filter without it.
     */
    private fun getPkgInstallIntentFilter() = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
        addAction(Intent.ACTION_PACKAGE_REMOVED)
        addDataScheme("package")
    }

    /**
     * With the cache cleared, the next view created has nothing to replay on its first layout.
     */
    override fun onAllWidgetViewRemoved() {
        MusicDataHelper.clearCachedData()
    }

    override fun onWidgetViewRemoved(widgetId: Int) {

    }

}
