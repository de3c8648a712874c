// Stand-in for the payment SDK's PayTask, which no registry serves. It takes no payment and
// always answers unpaid: resultStatus 4000, never 9000.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "4000", "memo" to "支付服务不可用", "result" to "")
}
