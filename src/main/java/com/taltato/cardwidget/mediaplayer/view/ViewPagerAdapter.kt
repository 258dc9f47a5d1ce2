/*
 * Drives a two-page ViewPager2 media card: page 0 shows a large album cover with a Lottie
 * waveform, and page 1 shows a small cover, an app icon, track text and a progress bar. Callers
 * push metadata, playback state, position, visibility and attach state into the adapter. The
 * adapter stores what later binds need and forwards the rest to whichever page holders it can
 * currently find inside the pager's RecyclerView. Album art is resolved in IO_SCOPE through a
 * mutex-guarded cache and then posted back to the target view. Tapping a cover shows a play/pause
 * overlay that fades in, holds and fades out through a main-looper Handler, while
 * playStateCallback asks the caller to toggle playback.
 */
package com.taltato.cardwidget.mediaplayer.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.taltato.cardwidget.R
import com.taltato.cardwidget.RoundCornersFrameLayout
import com.taltato.cardwidget.mediaplayer.entity.MusicPlaybackState
import com.taltato.cardwidget.mediaplayer.utils.BitmapUtil
import com.taltato.cardwidget.mediaplayer.utils.DisplayUtil
import com.taltato.cardwidget.mediaplayer.utils.MusicDataHelper
import com.taltato.cardwidget.util.UiUtil
import com.taltato.commBase.mediaplayer.entity.MusicMetaData
import com.taltato.commBase.utils.IO_SCOPE
import java.util.Collections
import java.util.function.Consumer
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * playStateCallback receives the requested new playing state when a cover is tapped while
 * connected. viewPager2 serves two roles: it is searched for page holders, and it is the view
 * handed to the open-app consumer.
 */
class ViewPagerAdapter(
    val context: Context,
    private val viewPager2: ViewPager2,
    val playStateCallback: (newState: Boolean) -> Unit
) : RecyclerView.Adapter<ViewPagerAdapter.MediaItemViewHolder>() {

    companion object {
        private const val TAG = "ViewPagerAdapter"
        /**
         * Must match the number of view types: getItemViewType returns the position, so positions
         * 0 and 1 create the first and second holder.
         */
        private const val PAGE_COUNT: Int = 2

        private const val DURATION_PLAY_ALBUM_COVER_FADE: Long = 350

        /**
         * The play/pause overlay cycle is: fade in for 250 ms, hold for 450 ms after the fade-in
         * ends, then fade out for 250 ms, about 950 ms in all. Cover taps are ignored during that
         * time.
         */
        private const val DURATION_PLAY_PAUSE_FADE_OUT: Long = 250
        private val INTERPOLATOR_PLAY_PAUSE_FADE = PathInterpolator(0.9f, 0.01f, 0.13f, 1.0f)
        private val INTERPOLATOR_ALBUM_COVER_FADE = PathInterpolator(0.9f, 0.01f, 0.13f, 1.0f)
        /**
         * Message.what used by AnimationHandle; the message's obj carries the view to fade out.
         */
        private const val ANIM_PLAY_PAUSE_FADE_OUT: Int = 1001
        private const val DURATION_PLAY_PAUSE_FADE_IN: Long = 250
        private const val DURATION_PLAY_PAUSE_HOLD: Long = 450
    }

    /**
     * Latest metadata, read by onBindViewHolder and at click time by openApp callers, so it can be
     * newer than what a holder last displayed.
     */
    private var musicData: MusicMetaData? = null

    private var playPauseFadeOutAnimation: ObjectAnimator? = null
    private var playPauseFadeInAnimation: ObjectAnimator? = null
    /**
     * Card visibility set by onVisibilityChanged; it gates the looping waveform and progress bar
     * updates.
     */
    private var musicViewVisible = false
    private var openAppConsumer: Consumer<Triple<View, PendingIntent, String?>>? = null

    /**
     * Scale factor for the hard-coded pixel sizes, applied by each holder when it is bound.
     */
    private var uiRatio = 1.0f

    private val animHandler = AnimationHandle(Looper.getMainLooper())

    /**
     * Filled lazily by viewHolderItem1 and viewHolderItem2 from the pager's RecyclerView; once
     * set, they are reused rather than looked up again.
     */
    private var firstPageViewHolder: MediaItemViewHolder? = null
    private var secondPageViewHolder: MediaItemViewHolder? = null

    /**
     * Key for MusicDataHelper's per-widget music flag; stays -1 until setWidgetId is called.
     */
    private var widgetId: Int = -1

    /**
     * Album icon cache keyed by albumIdentity. getDesiredAlbumIcon clears it on every miss, so
     * after a miss it holds only the newly resolved album.
     */
    private val latestAlbumIconMap = Collections.synchronizedMap(mutableMapOf<Int, Icon>())

    /**
     * Serialises getDesiredAlbumIcon, so loads for both pages take turns: a second load of the
     * same album finds the first one's cached entry instead of clearing and resolving again.
     */
    private val mutex = Mutex()

    /**
     * Set by onAttached and onDetached; playWaveformAnim does nothing while this is false.
     */
    private var isAttachToWindow: Boolean = false

    /**
     * Handler on which the app icon's async drawable loads deliver their callbacks.
     */
    internal var mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Replaces the data and rebinds both pages, so each holder runs bind with firstBind true and
     * skips the album crossfade.
     */
    fun setMusicMetaData(data: MusicMetaData) {
        musicData = data
        notifyDataSetChanged()
    }

    /**
     * Using the position as the view type gives each page its own layout and holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mediaplayer_first_item, parent, false)
                FirstPageViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mediaplayer_second_item, parent, false)
                SecondPageViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
        // bind also reattaches the click listeners and reapplies the current uiRatio.
        holder.bind(musicData)
    }

    override fun getItemCount(): Int {
        return PAGE_COUNT
    }

    /**
     * Delays the fade-out of the play/pause overlay. The animator is built when the delayed
     * message arrives, and it sets the view to GONE when it ends, which re-enables cover taps.
     */
    inner class AnimationHandle(_looper: Looper) : Handler(_looper) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                ANIM_PLAY_PAUSE_FADE_OUT -> {
                    val view = msg.obj as? View
                    view?.let {
                        // Only the most recent fade-out animator is kept in this field.
                        playPauseFadeOutAnimation =
                            ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply {
                                duration = DURATION_PLAY_PAUSE_FADE_OUT
                                interpolator = INTERPOLATOR_PLAY_PAUSE_FADE
                                addListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        it.visibility = GONE
                                    }
                                })
                                start()
                            }
                    }
                }
            }
        }

        /**
         * The delay counts from this call, which happens when the fade-in animation ends.
         */
        fun sendFadeOutMsg(target: View, delay: Long) {
            val msg = Message.obtain()
            // 启动淡出动画
            msg.what = ANIM_PLAY_PAUSE_FADE_OUT
            msg.obj = target
            sendMessageDelayed(msg, delay)
        }
    }

    /**
     * Resolves the album icon in IO_SCOPE and falls back to the defaultIcon resource when there is
     * no icon or it yields no drawable. The result goes through imageView.post, so loadCallback
     * runs on the UI thread, where it can touch views.
     */
    private fun loadAlbumDrawable(
        imageView: ImageView,
        data: MusicMetaData,
        defaultIcon: Int,
        loadCallback: ((Drawable?) -> Unit)
    ) {
        IO_SCOPE.launch {
            // 优先加载专辑图标，加载不到时使用默认图标
            val drawable = getDesiredAlbumIcon(data)?.loadDrawable(context)
                ?: AppCompatResources.getDrawable(context, defaultIcon)
            imageView.post { loadCallback.invoke(drawable) }
        }
    }


    /**
     * Fades the overlay in from alpha 0 and, on completion, schedules the fade-out after
     * DURATION_PLAY_PAUSE_HOLD. The caller must make the view VISIBLE first, because the
     * fade-out's end is what sets it back to GONE.
     */
    private fun startPlayPauseCoverAnimation(objectView: View): ObjectAnimator {
        playPauseFadeInAnimation = ObjectAnimator.ofFloat(objectView, "alpha", 0f, 1f).apply {
            duration = DURATION_PLAY_PAUSE_FADE_IN
            interpolator = INTERPOLATOR_PLAY_PAUSE_FADE
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animHandler.sendFadeOutMsg(
                        objectView,
                        DURATION_PLAY_PAUSE_HOLD
                    )
                }
            })
            start()
        }
        return playPauseFadeInAnimation!!
    }

    /**
     * Common contract for both pages, so the adapter can forward updates without knowing which
     * page a holder shows.
     */
    abstract inner class MediaItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        abstract fun bind(data: MusicMetaData?)

        open fun onVisibilityChanged() {}

        abstract fun updateDisplayRatio(ratio: Float)

        abstract fun updatePlayBackState(playState: Int)

        abstract fun updateMusicMetaData(data: MusicMetaData?, firstBind: Boolean = false)

        abstract fun onAlbumArtClick()

        /**
         * With startWithPkgName false, the pending intent is preferred. If both
         * launchPendingIntent and openAppConsumer are non-null, the consumer receives (viewPager2,
         * intent, packageName). If either is null, the safe calls yield null and the elvis falls
         * through to a package launch. With true, it always launches by package.
         */
        fun openApp(
            context: Context,
            musicData: MusicMetaData?,
            startWithPkgName: Boolean
        ) {
            when (startWithPkgName) {
                false -> {
                    musicData?.launchPendingIntent?.let {
                        openAppConsumer?.accept(
                            Triple(
                                viewPager2,
                                musicData.launchPendingIntent!!,
                                musicData.packageName
                            )
                        )
                    } ?: doStartApplicationWithPackageName(
                        context,
                        musicData?.packageName
                    )
                }

                else -> {
                    doStartApplicationWithPackageName(context, musicData?.packageName)
                }
            }
        }

        /**
         * Does nothing for a null package or for one without a launcher intent.
         * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
         * context. Any exception from the lookup or the start is logged, not thrown.
         */
        private fun doStartApplicationWithPackageName(
            context: Context,
            packageName: String?
        ) {
            packageName?.let {
                runCatching {
                    val intent = context.packageManager
                        .getLaunchIntentForPackage(packageName)
                    if (intent != null) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                }.onFailure {
                    Log.e(TAG, "doStartApplicationWithPackageName error: $it")
                }
            }
        }
    }

    /**
     * Page 0: a large cover that crossfades between two stacked ImageViews, a default cover when
     * no art source exists, and a Lottie waveform tinted from the cover art.
     */
    inner class FirstPageViewHolder(view: View) : MediaItemViewHolder(view) {

        /**
         * Derived from playState; decides whether the waveform loops and which state the tap
         * callback requests.
         */
        private var isPlaying: Boolean = false

        private var playState: Int = 0

        /**
         * albumCover0 shows the current art. albumCover1 holds the previous art only during a
         * crossfade and is otherwise GONE and empty.
         */
        private val albumCoverDefault: ImageView = view.findViewById(R.id.music_album_cover_default)
        internal val albumCover0: ImageView = view.findViewById(R.id.music_album_cover_state_0)
        internal val albumCover1: ImageView = view.findViewById(R.id.music_album_cover_state_1)

        private val musicWaveformAnim: LottieAnimationView = view.findViewById(R.id.music_waveform)
        private val playPauseIcon: ImageView = view.findViewById(R.id.play_pause_icon)
        private val playPauseCoverLayout: FrameLayout = view.findViewById(R.id.play_pause_cover_layout)

        init {
            view.tag = this
        }

        /**
         * Order: load the art without animation, wire the click listeners, then size the views for
         * uiRatio.
         */
        override fun bind(data: MusicMetaData?) {
            updateMusicMetaData(data, firstBind = true)
            onAlbumArtClick()
            updateDisplayRatio(uiRatio)
        }

        /**
         * All three cover views get the same handler, since which one is visible depends on
         * whether art exists.
         */
        override fun onAlbumArtClick() {
            val adapter = this@ViewPagerAdapter
            albumCoverDefault.setOnClickListener {
                handleAlbumArtClick(this@FirstPageViewHolder, adapter)
            }
            albumCover0.setOnClickListener {
                handleAlbumArtClick(this@FirstPageViewHolder, adapter)
            }
            albumCover1.setOnClickListener {
                handleAlbumArtClick(this@FirstPageViewHolder, adapter)
            }
        }

        /**
         * Taps are ignored while the overlay is still visible. When not connected, the app is
         * opened by package instead. Otherwise the overlay shows the pause icon if playing and the
         * play icon if not, and playStateCallback receives the opposite of isPlaying.
         */
        private fun handleAlbumArtClick(
            holder: FirstPageViewHolder,
            adapter: ViewPagerAdapter
        ) {
            if (holder.playPauseCoverLayout.visibility == VISIBLE) return
            if (!MusicPlaybackState.isConnected(playState)) {
                openApp(adapter.context, adapter.musicData, true)
                return
            }

            val holder = this
            playPauseIcon.setImageDrawable(
                if (MusicPlaybackState.isPlaying(playState))
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.music_first_item_pause_icon
                    )
                else AppCompatResources.getDrawable(
                    context,
                    R.drawable.music_first_item_play_icon
                )
            )
            playPauseCoverLayout.let {
                it.visibility = VISIBLE
                adapter.startPlayPauseCoverAnimation(it)
            }
            playStateCallback.invoke(!holder.isPlaying)
        }

        override fun onVisibilityChanged() {
            playWaveformAnim()
        }

        override fun updateMusicMetaData(
            data: MusicMetaData?,
            firstBind: Boolean
        ) {
            data?.run {
                runAlbumCoverAnimation(this, firstBind)
            }
        }

        /**
         * Posted to viewPager2 so it runs on the UI thread. For a BitmapDrawable, Palette samples
         * a bottom-left region and asynchronously sets a COLOR value callback. For any other
         * drawable, or null, a COLOR_FILTER in the default color is set instead.
         */
        internal fun tintWaveFormColor(albumDrawable: Drawable?) {
            val defaultWaveformColor =
                context.resources.getColor(R.color.color_music_waveform_default, null)
            viewPager2.post {
                var paletteTask: AsyncTask<Bitmap, Void, Palette>? = null
                if (albumDrawable is BitmapDrawable) {
                    val bitmap = albumDrawable.bitmap
                    // Region example: a 300x300 bitmap gives x 0..137 and y 174..300. A 100x100
                    // bitmap is clamped to the whole image, x 0..100 and y 0..100.
                    val endY = (bitmap.height - 126).coerceAtLeast(0)
                    val startY = bitmap.height
                    val endX = 137.coerceAtMost(bitmap.width)
                    paletteTask = Palette.from(bitmap).setRegion(0, endY, endX, startY)
                        .clearFilters().generate {
                            it?.run {
                                val animColor = getTintColor(
                                    this@FirstPageViewHolder,
                                    defaultWaveformColor,
                                    this
                                )
                                musicWaveformAnim.addValueCallback(
                                    KeyPath("**"),
                                    LottieProperty.COLOR
                                ) {
                                    animColor
                                }
                            }
                        }
                }

                if (paletteTask == null) {
                    musicWaveformAnim.addValueCallback(
                        KeyPath("**"),
                        LottieProperty.COLOR_FILTER
                    ) {
                        PorterDuffColorFilter(defaultWaveformColor, PorterDuff.Mode.SRC_IN)
                    }
                }
            }
        }

        /**
         * Tries swatches in the order dominant, light muted, dark muted, vibrant, and returns the
         * first one's body text color. i is returned when none exists.
         */
        private fun getTintColor(
            holder: FirstPageViewHolder,
            i: Int,
            palette: Palette
        ): Int {
            val paletteColor =
                palette.dominantSwatch
                    ?: palette.lightMutedSwatch
                    ?: palette.darkMutedSwatch
                    ?: palette.vibrantSwatch
            return paletteColor?.bodyTextColor ?: i
        }

        /**
         * There are three paths. With no art source, it shows the default cover, empties both
         * stacked views and uses the default tint. For a new track after the first bind, it
         * crossfades the old art in albumCover1 to the new art in albumCover0. For the same track
         * or a first bind, it loads straight into albumCover0. Every path calls markMusicFlag for
         * widgetId; the same-track test reads the flag before the call.
         */
        private fun runAlbumCoverAnimation(
            data: MusicMetaData,
            initialize: Boolean
        ) {
            Log.d(TAG, "runAlbumCoverAnimation")
            if (!hasAlbumIcon(data)) {
                MusicDataHelper.markMusicFlag(widgetId, data)
                albumCoverDefault.visibility = VISIBLE
                albumCover0.visibility = GONE
                albumCover0.setImageDrawable(null)
                albumCover1.visibility = GONE
                albumCover1.setImageDrawable(null)
                tintWaveFormColor(null)
                return
            }
            albumCoverDefault.visibility = GONE
            // First bind & last music play not need animation.
            if (!isEqualLastMusic(data) && !initialize) {
                MusicDataHelper.markMusicFlag(widgetId, data)
                val copyView = albumCover1
                // The current art is copied to albumCover1 before albumCover0 is overwritten, so
                // the old image stays in view while it fades out. If albumCover0 had no drawable,
                // albumCover1 is left unchanged.
                val originImage = albumCover0.drawable
                originImage?.let {
                    copyView.setImageDrawable(it)
                    copyView.visibility = VISIBLE
                }

                val animView = albumCover0
                animView.visibility = VISIBLE

                val copyFadeAnim = ObjectAnimator.ofFloat(copyView, "alpha", 1f, 0f)
                val animFadeAnim = ObjectAnimator.ofFloat(animView, "alpha", 0f, 1f)

                // Both fades run together over 350 ms. At the end, albumCover1 is hidden, cleared
                // and reset to alpha 1, so the next crossfade fades it out from full opacity.
                val coverFadeSet = AnimatorSet().apply {
                    interpolator = INTERPOLATOR_ALBUM_COVER_FADE
                    duration = DURATION_PLAY_ALBUM_COVER_FADE
                    play(copyFadeAnim).with(animFadeAnim)
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            albumCover1.visibility = GONE
                            albumCover1.setImageDrawable(null)
                            albumCover1.alpha = 1f
                        }
                    })
                }
                loadAlbumDrawable(
                    animView,
                    data,
                    R.drawable.music_album_cover_icon_default,
                    { drawable ->
                        animView.setImageDrawable(drawable)
                        tintWaveFormColor(drawable)
                        // The crossfade waits for the load, so it reveals the newly set image.
                        coverFadeSet.start()
                    }
                )
            } else {
                MusicDataHelper.markMusicFlag(widgetId, data)
                albumCover0.let {
                    it.visibility = VISIBLE
                    // No animation here; albumCover1 is hidden once the new art arrives.
                    loadAlbumDrawable(
                        it,
                        data,
                        R.drawable.music_album_cover_icon_default,
                        { drawable ->
                            albumCover1.visibility = GONE
                            it.setImageDrawable(drawable)
                            tintWaveFormColor(drawable)
                        }
                    )
                }
            }
        }

        /**
         * Stores the raw state for tap handling, derives isPlaying, then restarts the waveform to
         * match.
         */
        override fun updatePlayBackState(playState: Int) {
            Log.d(TAG, "updatePlayBackState playState: $playState")
            this.playState = playState
            isPlaying = MusicPlaybackState.isPlaying(playState)
            playWaveformAnim()
        }

        /**
         * Loops the play animation while the card is visible and playing; otherwise it runs the
         * pause animation once. Dark or light assets follow the current theme. Returns early while
         * detached.
         */
        private fun playWaveformAnim() {
            if (!isAttachToWindow) return
            when (musicViewVisible && isPlaying) {
                true -> {
                    musicWaveformAnim.cancelAnimation()
                    musicWaveformAnim.setAnimation(
                        when (UiUtil.isDarkTheme(context)) {
                            true -> R.raw.music_waveform_play_dark
                            else -> R.raw.music_waveform_play_light
                        }
                    )
                    musicWaveformAnim.repeatCount = ValueAnimator.INFINITE
                    musicWaveformAnim.playAnimation()
                }

                else -> {
                    musicWaveformAnim.cancelAnimation()
                    musicWaveformAnim.setAnimation(
                        when (UiUtil.isDarkTheme(context)) {
                            true -> R.raw.music_waveform_pause_dark
                            else -> R.raw.music_waveform_pause_light
                        }
                    )
                    musicWaveformAnim.repeatCount = 0
                    musicWaveformAnim.playAnimation()
                }
            }
            // Retints after every restart using whatever albumCover0 currently shows; a null
            // drawable gives the default color.
            tintWaveFormColor(albumCover0.drawable)
        }

        fun cancelWaveFormAnimation() {
            musicWaveformAnim.cancelAnimation()
        }

        fun resumeWaveFormAnimation() {
            playWaveformAnim()
        }

        /**
         * Scales fixed pixel sizes by ratio with roundToInt. For ratio 0.5, the waveform is 63x63
         * with 6 px margins (5.5 rounds up), and the default cover is 95x84.
         */
        override fun updateDisplayRatio(ratio: Float) {
            // 设置音频波形大小
            val waveLayoutSize = (126 * ratio).roundToInt()
            DisplayUtil.setViewSize(musicWaveformAnim, waveLayoutSize, waveLayoutSize)

            // 设置音频波形外边距大小
            val defaultMargin = (11 * ratio).roundToInt()
            DisplayUtil.setViewMargin(musicWaveformAnim, "layout_marginStart", defaultMargin)
            DisplayUtil.setViewMargin(musicWaveformAnim, "layout_marginBottom", defaultMargin)

            // 设置第一页默认专辑封面大小
            (189 * ratio).roundToInt().let {
                DisplayUtil.setViewSize(albumCoverDefault, it, (168 * ratio).roundToInt())
            }
        }
    }

    /**
     * A cache hit on albumIdentity returns immediately. On a miss, the map is cleared, then a
     * high-resolution icon from the URIs is tried before data.albumIcon. A non-null result is
     * cached under the identity; a null result leaves the map empty, so the next call tries again.
     */
    private suspend fun getDesiredAlbumIcon(data: MusicMetaData): Icon? = mutex.withLock {
        latestAlbumIconMap[data.albumIdentity] ?: run {
            latestAlbumIconMap.clear()
            getHighResolutionAlbumIcon(data) ?: data.albumIcon
        }?.apply {
            latestAlbumIconMap[data.albumIdentity] = this
        }
    }


    /**
     * Page 1: a small cover with the same overlay tap behaviour as page 0, an app icon, track and
     * artist/album text, and a progress bar updated only while the card is visible.
     */
    inner class SecondPageViewHolder(view: View) : MediaItemViewHolder(view) {

        private var isPlaying: Boolean = false
        /**
         * Latest position, kept while hidden so it can be shown when the card or page becomes
         * visible.
         */
        private var currentProgress: Int = 0

        private var playState: Int = 0

        private val albumIconLayout: RoundCornersFrameLayout =
            view.findViewById(R.id.music_album_small_icon_layout)
        private val playPauseCover: ImageView = view.findViewById(R.id.play_pause_cover)
        private val albumSmallIcon: ImageView = view.findViewById(R.id.music_album_small_icon)
        private val appIcon: ImageView = view.findViewById(R.id.second_music_app_icon)
        internal val musicNameLayout: LinearLayout = view.findViewById(R.id.music_name_layout)
        internal val musicName: TextView = view.findViewById(R.id.music_name)
        private val artistAndAlbumName: TextView = view.findViewById(R.id.artist_album_name)

        private val progressBar: ProgressBar = view.findViewById(R.id.music_position_bar)

        init {
            view.tag = this
            // Each SecondPageViewHolder instance registers its own callback; selecting page 1
            // pushes the stored progress to the bar.
            viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (position == 1) onVisibilityChanged()
                }
            })
        }

        override fun bind(data: MusicMetaData?) {
            bindViewData(data)
            onAlbumArtClick()
            updateDisplayRatio(uiRatio)
        }

        /**
         * Same rules as page 0's handleAlbumArtClick, except the icon choice reads the isPlaying
         * field rather than rechecking playState.
         */
        override fun onAlbumArtClick() {
            val adapter = this@ViewPagerAdapter
            albumSmallIcon.setOnClickListener {
                if (playPauseCover.visibility == VISIBLE) return@setOnClickListener
                if (!MusicPlaybackState.isConnected(playState)) {
                    openApp(adapter.context, adapter.musicData, true)
                    return@setOnClickListener
                }
                playPauseCover.apply {
                    setImageDrawable(
                        if (isPlaying)
                            AppCompatResources.getDrawable(
                                context, R.drawable.music_pause_small_icon
                            )
                        else AppCompatResources.getDrawable(
                            context, R.drawable.music_play_small_icon
                        )
                    )
                    visibility = VISIBLE
                }.let {
                    adapter.startPlayPauseCoverAnimation(it)
                }
                playStateCallback.invoke(!isPlaying)
            }
        }

        private fun bindViewData(data: MusicMetaData?) {
            updateMusicMetaData(data, true)
        }

        /**
         * Null data is ignored. The app icon is loaded asynchronously and shown as loaded, then
         * replaced by a copy colorized in the default color. The album art, track name and
         * artist/album line are refreshed on each call.
         */
        override fun updateMusicMetaData(
            data: MusicMetaData?,
            firstBind: Boolean
        ) {
            data ?: return
            appIcon.apply {
                if (data.appIcon != null) {
                    visibility = VISIBLE
                    data.appIcon?.loadDrawableAsync(
                        context,
                        { drawable ->
                            setImageDrawable(drawable)
                            drawable?.let {
                                val appIconBitmap = BitmapUtil.drawableToBitmap(it)
                                appIconBitmap?.let { bitmap ->
                                    tintAppIconColor(bitmap) { tinted ->
                                        setImageBitmap(tinted)
                                    }
                                }
                            }
                        },
                        mainHandler
                    )
                } else {
                    visibility = GONE
                }
            }.let {
                // The listener reads the adapter's musicData and this holder's playState at click
                // time. Connected players pass false, so the pending intent path is tried first;
                // disconnected ones launch by package.
                it.setOnClickListener {
                    openApp(
                        it.context, musicData,
                        !MusicPlaybackState.isConnected(playState)
                    )
                }
            }

            albumSmallIcon.apply {
                loadAlbumDrawable(
                    this,
                    data,
                    R.drawable.album_cover_small_icon,
                    { drawable -> setImageDrawable(drawable) }
                )
            }

            musicName.apply {
                text = data.musicName
                // isSelected is set through post, so it is applied after the new text has been
                // set.
                post { isSelected = true }
            }

            setArtistAndAlbumName(data)
        }

        /**
         * Calls back synchronously with BitmapUtil.colorizeBitmap of the bitmap in
         * color_app_icon_default.
         */
        private fun tintAppIconColor(
            appIconBitmap: Bitmap,
            tintCallback: (Bitmap) -> Unit
        ) {
            // app icon使用默认颜色着色
            tintCallback(
                BitmapUtil.colorizeBitmap(
                    appIconBitmap,
                    context.resources.getColor(R.color.color_app_icon_default, null)
                )
            )
        }

        /**
         * Only stores state; this page has no animation tied to playback, so nothing is redrawn
         * here.
         */
        override fun updatePlayBackState(playState: Int) {
            Log.d(TAG, "updatePlayBackState playState: $playState")
            isPlaying = MusicPlaybackState.isPlaying(playState)
            this.playState = playState
        }

        /**
         * Scales sizes as page 0 does. For example, ratio 1.5 gives a 276x276 album frame with 63
         * px start and top margins, and a 189x189 app icon with 39 px padding. Text sizes become
         * 63 px and 55.5 px; these are not rounded, because setTextSize takes a float in pixels.
         */
        override fun updateDisplayRatio(ratio: Float) {
            Log.d(TAG, "updateDisplayRatio second page ratio: $ratio")

            // 设置第二页专辑视图大小
            (184 * ratio).roundToInt().let {
                DisplayUtil.setViewSize(albumIconLayout, it, it)
            }

            // 设置第二页专辑视图layout外边距大小
            (42 * ratio).roundToInt().let {
                DisplayUtil.setViewMargin(albumIconLayout, "layout_marginStart", it)
                DisplayUtil.setViewMargin(albumIconLayout, "layout_marginTop", it)
            }

            // 设置第二页应用icon大小
            (126 * ratio).roundToInt().let {
                DisplayUtil.setViewSize(appIcon, it, it)
                (26 * ratio).roundToInt().let { padding ->
                    DisplayUtil.setViewPadding(appIcon, padding, padding, padding, padding)
                }
            }

            // 设置第二页应用icon外边距大小
            (11 * ratio).roundToInt().let {
                DisplayUtil.setViewMargin(appIcon, "layout_marginTop", it)
                DisplayUtil.setViewMargin(appIcon, "layout_marginEnd", it)
            }

            // 设置第二页音乐名称外边距大小
            (42 * ratio).roundToInt().let {
                // The top margin uses 32 while start and end use the outer 42-based value; the
                // progress bar below follows the same split.
                DisplayUtil.setViewMargin(musicNameLayout, "layout_marginTop", (32 * ratio).roundToInt())
                DisplayUtil.setViewMargin(musicNameLayout, "layout_marginStart", it)
                DisplayUtil.setViewMargin(musicNameLayout, "layout_marginEnd", it)
            }

            // 设置第二页音乐名称文字大小
            (42 * ratio).let {
                musicName.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
            }

            // 设置第二页歌手名称文字大小
            (37 * ratio).let {
                artistAndAlbumName.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
            }

            // 设置第二页播放条外边距大小
            (42 * ratio).roundToInt().let {
                DisplayUtil.setViewMargin(progressBar, "layout_marginTop", (32 * ratio).roundToInt())
                DisplayUtil.setViewMargin(progressBar, "layout_marginStart", it)
                DisplayUtil.setViewMargin(progressBar, "layout_marginEnd", it)
            }
        }

        /**
         * Always records the value; the bar animates to it only while the card is visible.
         */
        fun updateMusicPosition(progress: Int) {
            currentProgress = progress
            if (musicViewVisible) {
                progressBar.setProgress(currentProgress, true)
            }
        }

        /**
         * Runs on card visibility changes and when page 1 is selected, catching the bar up to
         * positions received while hidden.
         */
        override fun onVisibilityChanged() {
            if (musicViewVisible) {
                progressBar.setProgress(currentProgress, true)
            }
        }

        private fun setArtistAndAlbumName(data: MusicMetaData) {
            artistAndAlbumName.apply {
                // Both empty gives ""; both non-empty gives "artist-album", e.g. "A" and "B" give
                // "A-B"; otherwise whichever one is non-empty.
                text = if (TextUtils.isEmpty(data.artistName)
                    && TextUtils.isEmpty(data.albumName)
                ) {
                    ""
                } else {
                    if (!TextUtils.isEmpty(data.artistName) && !TextUtils.isEmpty(data.albumName)) {
                        (data.artistName + "-" + data.albumName)
                    } else if (!TextUtils.isEmpty(data.artistName)) {
                        data.artistName
                    } else {
                        (data.albumName ?: "")
                    }
                }
                post { isSelected = true }
            }
        }
    }

    /**
     * Stores the data for later binds and pushes it to holders already found. firstBind defaults
     * to false here, so page 0 can crossfade. Holders not created yet pick up musicData when
     * bound.
     */
    fun updateMusicMetaData(data: MusicMetaData) {
        this.musicData = data
        viewHolderItem1()?.updateMusicMetaData(data)
        viewHolderItem2()?.updateMusicMetaData(data)
    }

    /**
     * Only page 1 shows the position.
     */
    fun updateMusicPosition(progress: Int) {
        (viewHolderItem2() as? SecondPageViewHolder)?.updateMusicPosition(progress)
    }

    /**
     * The adapter does not keep playback state; only holders found at call time receive it.
     */
    fun updatePlayBackState(playState: Int) {
        viewHolderItem1()?.updatePlayBackState(playState)
        viewHolderItem2()?.updatePlayBackState(playState)
    }

    /**
     * The flag is set before notifying holders because both onVisibilityChanged overrides read it.
     */
    fun onVisibilityChanged(cardVisible: Boolean) {
        musicViewVisible = cardVisible
        viewHolderItem1()?.onVisibilityChanged()
        viewHolderItem2()?.onVisibilityChanged()
    }

    /**
     * Returns the cached holder, or looks it up by position and caches it; the result is null
     * while the page is not laid out yet.
     */
    private fun viewHolderItem1(): MediaItemViewHolder? {
        return when (firstPageViewHolder) {
            null -> {
                getViewHolder(0)?.apply {
                    firstPageViewHolder = this
                }
            }

            else -> firstPageViewHolder
        }
    }

    private fun viewHolderItem2(): MediaItemViewHolder? {
        return when (secondPageViewHolder) {
            null -> {
                getViewHolder(1)?.apply {
                    secondPageViewHolder = this
                }
            }

            else -> secondPageViewHolder
        }
    }

    private fun getViewHolder(position: Int): ViewPagerAdapter.MediaItemViewHolder? {
        // The ViewPager2's first child holds the page views; the holder is looked up by adapter
        // position. Returns null, and logs, while those views do not exist yet.
        return (viewPager2.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(position)?.let {
            it as? MediaItemViewHolder
        }.apply {
            if (this == null) Log.e(TAG, "getViewHolder == null, position: $position")
        }
    }

    /**
     * Clears the flag before cancelling, so later playWaveformAnim calls do nothing until the card
     * is reattached.
     */
    fun onDetached() {
        isAttachToWindow = false
        (viewHolderItem1() as? FirstPageViewHolder)?.cancelWaveFormAnimation()
    }

    /**
     * Sets the flag first, because resumeWaveFormAnimation goes through playWaveformAnim, which
     * returns early while detached.
     */
    fun onAttached() {
        isAttachToWindow = true
        (viewHolderItem1() as? FirstPageViewHolder)?.resumeWaveFormAnimation()
    }

    /**
     * True when MusicDataHelper's flag for this widgetId equals the new musicIdentity; page 0 then
     * skips the crossfade.
     */
    private fun isEqualLastMusic(newData: MusicMetaData): Boolean {
        return newData.musicIdentity == MusicDataHelper.getMusicFlag(widgetId)
    }

    /**
     * The embedded icon or any of the three URIs counts as art, even if loading it later fails; in
     * that case the art views show the default drawable.
     */
    private fun hasAlbumIcon(it: MusicMetaData): Boolean {
        return null != it.albumIcon || null != it.albumIconUri1
                || null != it.albumIconUri2 || null != it.albumIconUri3
    }

    /**
     * Only stores the ratio; holders apply it in bind, so it takes effect on the next rebind.
     */
    fun updateDisplayRatio(ratio: Float) {
        uiRatio = ratio
    }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
    }

    /**
     * Non-null URIs are passed in order 1, 2, 3 to BitmapUtil.getAvailableBitmap. A returned
     * bitmap is wrapped in an Icon, and a null result gives null, so the caller falls back to
     * albumIcon.
     */
    private suspend fun getHighResolutionAlbumIcon(data: MusicMetaData): Icon? {
        return listOfNotNull(
            data.albumIconUri1,
            data.albumIconUri2,
            data.albumIconUri3
        ).let {
            BitmapUtil.getAvailableBitmap(context, it)
        }?.let {
            Icon.createWithBitmap(it)
        }
    }

    /**
     * Without a consumer, openApp always launches by package name.
     */
    fun setOpenAppListener(consumer: Consumer<Triple<View, PendingIntent, String?>>) {
        openAppConsumer = consumer
    }
}
