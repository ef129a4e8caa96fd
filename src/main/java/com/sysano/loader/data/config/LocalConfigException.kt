/*
 * An Exception subclass that carries only a message; its constructor takes no cause.
 */
package com.sysano.loader.data.config

class LocalConfigException(message: String) : Exception(message)
