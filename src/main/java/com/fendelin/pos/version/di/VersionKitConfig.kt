package com.fendelin.pos.version.di

/**
 * Configuration ที่ Host App ส่งตอน init Kit
 *
 * @param baseUrl       Base URL ของ Backend
 * @param softwareCode  รหัสซอฟต์แวร์ (nullable)
 */
data class VersionKitConfig(
    val baseUrl       : String,
    val softwareCode  : String? = null,
)
