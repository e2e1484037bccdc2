/*
 * Every certificate chain is accepted, because both check methods return without throwing.
 * getAcceptedIssuers returns an empty array.
 */
package com.example.peekpro.exoplayer

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * 信任所有证书的管理器。
 */
class TrustAllCertsManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
