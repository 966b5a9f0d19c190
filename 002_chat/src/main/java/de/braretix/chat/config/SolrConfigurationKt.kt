@file:JvmName("SolrConfigurationKt")

package de.braretix.chat.config

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.springframework.boot.ssl.SslBundles

private const val CHAT_CORE = "chat"

private fun baseSolrClientBuilder(baseUrl: String, coreName: String, username: String, password: String) =
    HttpJdkSolrClient.Builder("$baseUrl/$coreName")
        .withBasicAuthCredentials(username, password)
        .useHttp1_1(true)

internal fun buildSolrClientWithSsl(
    baseUrl: String,
    coreName: String,
    username: String,
    password: String,
    sslBundles: SslBundles,
): SolrClient = baseSolrClientBuilder(baseUrl, coreName, username, password)
    .withSSLContext(sslBundles.getBundle("just").createSslContext())
    .build()

internal fun buildSolrClient(
    baseUrl: String,
    coreName: String,
    username: String,
    password: String,
): SolrClient = baseSolrClientBuilder(baseUrl, coreName, username, password).build()
