// Stand-in for the MiMo ad SDK's ad worker (not served; ads are not rebuilt).
package com.miui.zeus.mimo.sdk.ad

interface IAdWorker {
    fun loadAndShow(adId: String)

    fun recycle()
}
