package com.minevan.app.data

object ApiConfig {
    /**
     * Root for every API path; paths appended to it start with a slash. The system property
     * scanner.api.url points it at another server, such as the replacement server in stubs/.
     */
    val BASE_URL: String get() = System.getProperty("scanner.api.url") ?: "https://scanner-api.example"

    // Static JSON describing the latest published app build.
    val UPDATE_VERSION_URL: String get() = "$BASE_URL/scanner/version.json"
}
