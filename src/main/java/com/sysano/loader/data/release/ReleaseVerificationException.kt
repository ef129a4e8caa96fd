package com.sysano.loader.data.release

/** A release, package or signature that fails the app's authenticity checks. */
class ReleaseVerificationException(message: String) : SecurityException(message)
