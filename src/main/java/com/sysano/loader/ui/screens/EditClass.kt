package com.sysano.loader.ui.screens

/**
 * File-private, so only this file sees it; equality compares value and label.
 */
private data class EditClass(val value: String, val label: Int)
