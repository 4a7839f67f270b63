package com.prideno.tunnel

/**
 * MIME type Android uses to identify an APK file for installation.
 */
private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
