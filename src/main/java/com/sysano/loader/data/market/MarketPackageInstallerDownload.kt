package com.sysano.loader.data.market

import java.io.ByteArrayOutputStream

import okhttp3.Request

private suspend fun MarketPackageInstaller.download(url: String, maxApkBytes: Long, expectedSize: Long?): ByteArray {
        val request = Request.Builder().url(url).get().build()

        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw MarketApplyException("Загрузка пакета завершилась с кодом ${response.code}")
            val body = response.body ?: throw MarketApplyException("Сервер вернул пустой пакет")
            val declaredSize = body.contentLength()
            // contentLength() is -1 when the length is not declared, so the expected-size
            // comparison only runs for a declared length.
            if (declaredSize > maxApkBytes || (expectedSize != null && declaredSize >= 0 && declaredSize != expectedSize)) {
                throw MarketApplyException("Размер загруженного пакета не совпадает")
            }
            val apk = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never exceeds maxApkBytes even when no
                    // length was declared.
                    if (output.size().toLong() + read > maxApkBytes) {
                        throw MarketApplyException("Пакет слишком большой")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Checked again after reading, because an undeclared or wrong header length passes the
            // first check.
            if (expectedSize != null && apk.size.toLong() != expectedSize) {
                throw MarketApplyException("Размер загруженного пакета не совпадает")
            }
            apk
        }
    }
