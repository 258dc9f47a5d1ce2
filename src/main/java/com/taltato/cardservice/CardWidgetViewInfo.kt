/*
 * Carries one card widget's ids, view JSON, user id and three extra strings through a Parcel,
 * written by writeToParcel and rebuilt by Creator in the same field order.
 */
package com.taltato.cardservice

import android.os.Parcel
import android.os.Parcelable

/**
卡片视图信息的数据单元，可通过 Parcel 传递。
 */
data class CardWidgetViewInfo(
    var widgetId: Int = 0,
    var cardId: Int = 0,
    var hostId: Int = 0,
    var viewJson: String? = null,
    var userId: Int = 0,
    var ext1: String? = null,
    var ext2: String? = null,
    var ext3: String? = null,
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(widgetId)
        out.writeInt(cardId)
        out.writeInt(hostId)
        out.writeString(viewJson)
        out.writeInt(userId)
        out.writeString(ext1)
        out.writeString(ext2)
        out.writeString(ext3)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<CardWidgetViewInfo> {
        override fun createFromParcel(parcel: Parcel): CardWidgetViewInfo {
            // Reads by position: int, int, int, string, int, string, string, string must match
            // writeToParcel exactly, or every later field shifts into the wrong property.
            return CardWidgetViewInfo(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CardWidgetViewInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardWidgetViewInfo> = Creator()
    }
}
