/*
 * Stand-in TLS for the HTTPS stand-ins (the app's cloud API and TMDB): a root certificate made at
 * start, a server certificate it signs for this machine (localhost, 127.0.0.1), and a trust store
 * file with the root that the JVM's default trust manager (and so every OkHttp client built
 * afterwards) reads through the javax.net.ssl.trustStore system properties.
 */
package com.example.tviptv.stubs

import java.io.File
import java.security.KeyStore
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubTls {
    private val root: HeldCertificate = HeldCertificate.Builder()
        .certificateAuthority(0)
        .commonName("tviptv stand-in root")
        .build()

    val serverCertificates: HandshakeCertificates by lazy {
        val leaf = HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .signedBy(root)
            .build()
        HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
    }

    @Synchronized
    fun trustOnThisJvm() {
        val password = "stand-in"
        // Roots of stand-ins started before (in other class loaders of this JVM) stay trusted.
        val earlier = System.getProperty("javax.net.ssl.trustStore")?.let(::File)
            ?.takeIf { it.name.startsWith("tviptv-stand-in-trust") && it.isFile }
        val store = KeyStore.getInstance("PKCS12").apply {
            earlier?.inputStream().use { load(it, password.toCharArray()) }
            setCertificateEntry("root-${root.certificate.serialNumber}", root.certificate)
        }
        val file = File.createTempFile("tviptv-stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", password)
    }
}
