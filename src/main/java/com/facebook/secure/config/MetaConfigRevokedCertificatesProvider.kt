/*
 * Parses a JSON object mapping each revoked certificate hash to package names and inverts it into
 * per-package sets of revoked hashes. The map is built on first lookup, then cached; empty or
 * malformed JSON yields an empty map.
 */
package com.facebook.secure.config

import com.facebook.secure.trustedapp.revoker.RevokedCertificatesProvider
import com.facebook.secure.trustedapp.signatures.AppSignatureHash
import org.json.JSONException
import org.json.JSONObject

/**
 * The RevokedCertificatesProvider that is responsible for reading and parsing
 * revoked certificates json from the Meta Config.
 */
class MetaConfigRevokedCertificatesProvider(
    private val json: String
) : RevokedCertificatesProvider {
  private var revokedCertificates: Map<String, Set<AppSignatureHash>>? = null

  override fun getRevokedCertificates(packageName: String): Set<AppSignatureHash> =
      getRevokedCertificatesMap()[packageName].orEmpty()

  /**
   * Synchronized so concurrent first lookups parse once; a failed parse caches the empty map as
   * well.
   */
  @Synchronized
  private fun getRevokedCertificatesMap(): Map<String, Set<AppSignatureHash>> =
      revokedCertificates ?: buildRevocationMap(json).also {
        revokedCertificates = it
      }

  private fun buildRevocationMap(json: String): Map<String, Set<AppSignatureHash>> {
    if (json.isEmpty()) return emptyMap()

    return try {
      val revokedCertificates = mutableMapOf<String, MutableSet<AppSignatureHash>>()
      val jsonObject = JSONObject(json)
      val iterator = jsonObject.keys()
      while (iterator.hasNext()) {
        val revokedCertificate = iterator.next()
        // A value that is not an array throws, discarding every entry parsed so far.
        val packageNames = jsonObject.getJSONArray(revokedCertificate)
        val packageNamesLength = packageNames.length()
        for (i in 0 until packageNamesLength) {
          val packageName = packageNames.getString(i)
          // For {"h1":["a","b"],"h2":["a"]}, package a gets {h1,h2} and b gets {h1}.
          val set = revokedCertificates.getOrPut(packageName) { mutableSetOf() }
          set += AppSignatureHash(revokedCertificate)
        }
      }
      revokedCertificates
    } catch (e: JSONException) {
      emptyMap()
    }
  }
}
