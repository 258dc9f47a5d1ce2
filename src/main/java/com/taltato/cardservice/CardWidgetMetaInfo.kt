/*
 * Describes one card widget published by another package and parcels itself field by field. Its
 * int resource ids are resolved against that package's Resources each time a getter runs, and most
 * getters return null or "" when lookup fails. The preview helpers combine getMultiPreviewSizes
 * and getMultiPreviewRes, plus the descriptions from ext3, by index into pairs or triples, and
 * only when the counts match. The ext3 JSON is parsed lazily with Gson and cached in ext3BeanPair.
 * Equality and hashing rest on authority alone.
 */
package com.taltato.cardservice

import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.os.UserHandle
import android.util.Size
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.taltato.cardservice.bean.Ext3Bean
import com.taltato.cardservice.utils.WidgetLogUtils
import java.util.Objects

/**
 * Meta information for card
 */
class CardWidgetMetaInfo(
    var cardId: Int,
    var pkgName: String,
    var cardName: Int,
    var previewImg: Int,
    var multiPreviewSizes: Int,
    var multiPreviewRes: Int,
    var authority: String,
    var initLayout: Int,
    var groupId: Int,
    var groupName: Int,
    var cellWidth: Int,
    var cellHeight: Int,
    var minWidth: Int,
    var minHeight: Int,
    var maxWidth: Int,
    var maxHeight: Int,
    var cardType: Int,
    var cardFeatures: Int,
    var configure: String?,
    var resizeMode: Int,
    var minSDK: Int,
    var provider: ComponentName?,
    var ext1: String?,
    var ext2: String?,
    var ext3: String?
) : Parcelable {

    // Caches the parsed ext3 bean together with the JSON it was parsed from
    private var ext3BeanPair: Pair<String, Ext3Bean?>? = null

    /**
     * Sets every int to 0, pkgName and authority to "", and every nullable field to null. With
     * zero ids, the multi-preview getters return null at once.
     */
    constructor() : this(
        0,
        "",
        0,
        0,
        0,
        0,
        "",
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        null,
        0,
        0,
        null,
        null,
        null,
        null
    )

    /**
     * Only authority is compared, so two infos with different cardId but the same authority are
     * equal; this must stay in step with hashCode below for hashed collections.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CardWidgetMetaInfo) return false
        return authority == other.authority
    }

    override fun hashCode(): Int = Objects.hashCode(authority)

    /**
     * Built from the calling app's own uid in the context, not from pkgName, so the handle is the
     * caller's user.
     */
    fun getProfile(context: Context): UserHandle {
        return UserHandle.getUserHandleForUid(context.applicationInfo.uid)
    }

    /**
     * Returns null when the id is 0 or getStringArray fails. getResourcesForApplication sits
     * outside runCatching, so a package that is not installed throws NameNotFoundException to the
     * caller.
     */
    fun getMultiPreviewSizes(context: Context): Array<String>? {
        if (multiPreviewSizes != 0) {
            val targetPkg = context.packageManager.getResourcesForApplication(pkgName)
            return runCatching { targetPkg.getStringArray(multiPreviewSizes) }.getOrNull()
        }
        return null
    }

    /**
     * Returns null for id 0 or any failure inside the block, which is logged. As in
     * getMultiPreviewSizes, the package lookup can throw to the caller.
     */
    fun getMultiPreviewRes(context: Context): List<Drawable>? {
        if (multiPreviewRes != 0) {
            val targetPkg = context.packageManager.getResourcesForApplication(pkgName)
            return runCatching {
                WidgetLogUtils.d("CardWidgetMetaInfo multiPreviewRes = $multiPreviewRes")
                val drawables = mutableListOf<Drawable>()
                val typedArray = targetPkg.obtainTypedArray(multiPreviewRes)
                val typedCount = typedArray.length()
                WidgetLogUtils.d("getMultiPreviewRes TypedArray length = ${typedArray.length()}")
                for (i in 0 until typedCount) {
                    // getResourceId yields 0 for an entry that is not a resource reference; that
                    // entry, like one whose drawable resolves to null, becomes a transparent
                    // ColorDrawable so the list length equals the array length and indices stay
                    // aligned with the size strings.
                    val resId = typedArray.getResourceId(i, 0)
                    (if (resId != 0) ResourcesCompat.getDrawable(targetPkg, resId, context.theme) else null)?.apply {
                        drawables.add(this)
                    } ?: drawables.add(ColorDrawable(Color.TRANSPARENT))
                }
                typedArray.recycle()
                drawables
            }.onFailure {
                WidgetLogUtils.e("CardWidgetMetaInfo getMultiPreviewRes error: $it")
            }.getOrNull()
        }
        return null
    }

    /**
     * Reads the description array id from the parsed ext3 bean; the package lookup is inside
     * runCatching here, so every failure yields null rather than an exception.
     */
    fun getMultiPreviewDesc(context: Context): Array<String>? {
        return runCatching {
            val ext3Json = ext3
            val ext3Bean = ext3Json?.let { obtainExt3Bean(it) }
            if (ext3Json != null && ext3Bean != null && ext3Bean.multiPreviewDesc != 0) {
                val targetPkg = context.packageManager.getResourcesForApplication(pkgName)
                targetPkg.getStringArray(ext3Bean.multiPreviewDesc)
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Each size string loses its whitespace and is split on "x": "2 x 4" gives Size(2, 4), and
     * "4x2x1" uses only its first two parts. An entry without "x" is skipped. A non-numeric part
     * ends the whole loop early. Either way previewSize comes up short and the count check returns
     * null. Two empty arrays give an empty list.
     */
    fun getMultiPreviewPairs(context: Context): List<Pair<Size, Drawable>>? {
        val sizes = getMultiPreviewSizes(context)
        val preview = getMultiPreviewRes(context)
        if (sizes != null && preview != null && sizes.size == preview.size) {
            val previewSize = mutableListOf<Size>()
            if (sizes.isNotEmpty()) {
                runCatching {
                    sizes.indices.forEach {
                        val items = sizes[it]
                            .replace("\\s+".toRegex(), "")
                            .split("x")
                            .takeIf { s -> s.size > 1 }
                        if (items != null) {
                            previewSize.add(Size(items[0].toInt(), items[1].toInt()))
                        }
                    }
                }.onFailure {
                    WidgetLogUtils.e("getMultiPreviewPairs parseInt error: $it")
                }
            }
            // Guards the index pairing below, so a skipped or failed size entry rejects the whole
            // result instead of shifting sizes against drawables.
            if (previewSize.size != preview.size) return null
            return preview.indices.map {
                previewSize[it] to preview[it]
            }
        }
        return null
    }


    /**
     * Parses sizes as getMultiPreviewPairs does, but adds a description per index. A missing
     * description array, or one shorter than the previews, supplies "" for those slots rather than
     * failing.
     */
    fun getMultiPreviewTriples(
        context: Context
    ): List<Triple<Size, Drawable, String>>? {
        val sizes = getMultiPreviewSizes(context)
        val preview = getMultiPreviewRes(context)
        val multiPreviewDesc = getMultiPreviewDesc(context)
        if (sizes != null && preview != null && sizes.size == preview.size) {
            val previewSize = mutableListOf<Size>()
            if (sizes.isNotEmpty()) {
                runCatching {
                    sizes.indices.forEach {
                        val items = sizes[it]
                            .replace("\\s+".toRegex(), "")
                            .split("x")
                            .takeIf { s -> s.size > 1 }
                        if (items != null) {
                            val previewWidth = items[0].toInt()
                            val previewHeight = items[1].toInt()
                            val size = Size(previewWidth, previewHeight)
                            previewSize.add(size)
                        }
                    }
                }.onFailure {
                    WidgetLogUtils.e("getMultiPreviewTriples parseInt error: $it")
                }
            }
            if (previewSize.size != preview.size) return null
            return preview.indices.map {
                Triple(
                    previewSize[it],
                    preview[it],
                    multiPreviewDesc?.getOrNull(it) ?: ""
                )
            }
        }
        return null
    }

    private val EXT3_PREVIEW_IMAGE_DESC = "multiPreviewDesc"

    /**
     * Returns the cached bean when the passed JSON equals the cached key, even if that cached bean
     * is null. A parse exception returns null without touching the cache, so the next call parses
     * again. Null ext3 caches a null bean under the passed key.
     */
    private fun obtainExt3Bean(ext3Json: String): Ext3Bean? {
        if (ext3Json == ext3BeanPair?.first) return ext3BeanPair?.second;
        val ext3Bean = kotlin.runCatching {
            ext3?.let {
                return@runCatching Gson().fromJson(it, Ext3Bean::class.java)
            }
            return@runCatching null
        }.fold(onFailure = {
            return null
        }, onSuccess = {
            it
        })
        ext3BeanPair = ext3Json to ext3Bean
        return ext3BeanPair?.second
    }

    /**
     * Resolves the name string id in the widget package; any failure, including a missing package,
     * is logged and gives "".
     */
    fun getCardName(context: Context): String {
        return runCatching {
            val targetPkg = context.packageManager.getResourcesForApplication(pkgName)
            targetPkg.getString(cardName)
        }.onFailure {
            WidgetLogUtils.e("CardWidgetMetaInfo getCardName error: $it")
        }.getOrNull()
            ?: ""
    }

    /**
     * Gives "" when ext3 is null, the bean cannot be parsed, previewDesc is 0, or the lookup
     * fails, and logs only the failure case.
     */
    fun getPreviewImageDesc(context: Context): String {
        return runCatching {
            ext3?.let {
                val ext3Bean = obtainExt3Bean(ext3Json = it)
                ext3Bean?.let { bean ->
                    if (bean.previewDesc == 0) {
                        return@runCatching ""
                    }
                    val targetPkg = context.packageManager.getResourcesForApplication(pkgName)
                    return@runCatching targetPkg.getString(bean.previewDesc)
                }
            }
            return@runCatching ""
        }.onFailure {
            WidgetLogUtils.e("CardWidgetMetaInfo getPreviewImageDesc error: $it")
        }.getOrNull() ?: ""

    }

    /**
     * Same lookup as getCardName, but failures give "" without logging.
     */
    fun getGroupName(context: Context): String {
        return runCatching {
            val targetPkg = context.packageManager.getResourcesForApplication(pkgName)
            targetPkg.getString(groupName)
        }.getOrNull() ?: ""
    }

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in CREATOR exactly. A new field has to be added at
     * the same position in both places, or every later value is read into the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cardId)
        parcel.writeString(pkgName)
        parcel.writeInt(cardName)
        parcel.writeInt(previewImg)
        parcel.writeInt(multiPreviewSizes)
        parcel.writeInt(multiPreviewRes)
        parcel.writeString(authority)
        parcel.writeInt(initLayout)
        parcel.writeInt(groupId)
        parcel.writeInt(groupName)
        parcel.writeInt(cellWidth)
        parcel.writeInt(cellHeight)
        parcel.writeInt(minWidth)
        parcel.writeInt(minHeight)
        parcel.writeInt(maxWidth)
        parcel.writeInt(maxHeight)
        parcel.writeInt(cardType)
        parcel.writeInt(cardFeatures)
        parcel.writeString(configure)
        parcel.writeInt(resizeMode)
        parcel.writeInt(minSDK)
        parcel.writeParcelable(provider, flags)
        parcel.writeString(ext1)
        parcel.writeString(ext2)
        parcel.writeString(ext3)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardWidgetMetaInfo> {
            override fun createFromParcel(parcel: Parcel): CardWidgetMetaInfo {
                // pkgName and authority are read with !! because their properties are non-null.
                // The provider is read with this class's class loader so that ComponentName can be
                // rebuilt.
                return CardWidgetMetaInfo(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readParcelable(CardWidgetMetaInfo::class.java.classLoader),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<CardWidgetMetaInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
