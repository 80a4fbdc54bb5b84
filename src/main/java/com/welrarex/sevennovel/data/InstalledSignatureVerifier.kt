/*
 * Checks whether the installed app is signed by a certificate whose SHA-256 digest equals a fixed
 * hex value. verify reads the package manager and passes two lazy signature sources to
 * verifySources, which chooses between them by SDK level and requires every certificate it gets to
 * match. Any exception along the way gives false.
 */
package com.welrarex.sevennovel.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object InstalledSignatureVerifier {
    const val OFFICIAL_SHA256 =
        "fc26e7a61c7bd4a58e89d8036c26ce47ea1debcda884fe16dc1008471ad06519"

    /** 是否运行在本应用的官方签名下。 */
    fun verify(context: Context): Boolean = try {
        val packageManager = context.packageManager
        verifySources(
            sdk = Build.VERSION.SDK_INT,
            apkContents = { getApkContentsSignatures(packageManager, context) },
            legacy = { getLegacySignatures(packageManager, context) },
        )
    } catch (e: Exception) {
        false
    }

    @Suppress("UNCHECKED_CAST")
    internal fun verifySources(
        sdk: Int,
        apkContents: () -> Any?,
        legacy: () -> Any?,
        expectedSha256: String = OFFICIAL_SHA256,
    ): Boolean {
        // On P and above, a null, empty or wrongly typed apkContents result falls back to the
        // legacy list; below P only the legacy source is read.
        val signatures = if (sdk >= Build.VERSION_CODES.P) {
            runCatching { apkContents() as List<ByteArray>? }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: runCatching { legacy() as List<ByteArray>? }.getOrNull()
        } else {
            runCatching { legacy() as List<ByteArray>? }.getOrNull()
        }

        // This is needed because all returns true on an empty list, so a missing or empty list
        // must fail here.
        if (signatures.isNullOrEmpty()) return false
        // Each certificate must be non-empty and its digest must equal the expected hex decoded
        // two characters per byte, for example "0a" to 10.
        return signatures.all { signature ->
            signature.isNotEmpty() && MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(signature),
                expectedSha256.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun getLegacySignatures(
        packageManager: PackageManager,
        context: Context,
    ): List<ByteArray>? = packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_SIGNATURES,
    ).signatures?.map { it.toByteArray() }

    @Suppress("DEPRECATION")
    private fun getApkContentsSignatures(
        packageManager: PackageManager,
        context: Context,
    ): List<ByteArray>? {
        // Below P this returns null so verifySources uses the legacy source.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val signingInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ).signingInfo ?: return null
        return signingInfo.apkContentsSigners?.map { it.toByteArray() }
    }

}
