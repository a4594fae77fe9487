// Stand-in for the MiMo ad SDK's ad types (not served; ads are not rebuilt).
package com.xiaomi.ad.common.pojo

enum class AdType {
    AD_BANNER,
    AD_STANDARD_NEWSFEED
}
