/*
 * Passes the VIP products to done, or an empty list if fetching fails.
 */
package com.pritevan.zhaoxi.ui

import com.pritevan.zhaoxi.data.VipProduct

suspend fun loadVipProducts(model: AppModel, done: (List<VipProduct>) -> Unit) {
    done(runCatching { model.io { model.net.vipProducts() } }.getOrDefault(emptyList()))
}
