/*
 * Exposes setMarketSearch as a String callback bound to this view model.
 */
package com.sysano.loader.ui

fun AppViewModel.marketSearchAction(): (String) -> Unit = this::setMarketSearch
