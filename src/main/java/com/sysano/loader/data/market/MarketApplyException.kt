/*
 * Exception that carries only a message, for market apply failures.
 */
package com.sysano.loader.data.market

class MarketApplyException(message: String) : Exception(message)
