package com.minevan.app.data

object ApiConfig {
    /**
     * Root for every API path; paths appended to it start with a slash.
     */
    const val BASE_URL = "https://scanner-api.example"

    // Static JSON describing the latest published app build.
    const val UPDATE_VERSION_URL = "https://scanner-api.example/scanner/version.json"
}
