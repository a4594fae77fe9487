// Stand-in for the MiMo ad SDK (not served; ads are not rebuilt): its worker shows no ad and tells
// its listener that none could be loaded.
package com.miui.zeus.mimo.sdk.ad

import android.content.Context
import android.view.ViewGroup
import com.miui.zeus.mimo.sdk.listener.MimoAdListener
import com.xiaomi.ad.common.pojo.AdType

object AdWorkerFactory {
    fun getAdWorker(context: Context, container: ViewGroup?, listener: MimoAdListener, type: AdType): IAdWorker =
            object : IAdWorker {
                override fun loadAndShow(adId: String) = listener.onAdFailed("no ad in this build")

                override fun recycle() {}
            }
}
