package com.sysano.loader.ui

/**
 * The returned function forwards each query to setMarketSearch on this view model.
 */
@Suppress("FunctionNaming")
fun AppViewModel.MarketSearch(): (String) -> Unit = this::setMarketSearch
