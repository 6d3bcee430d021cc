package com.valtavo.app

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

object TrustAllHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean = true
}
