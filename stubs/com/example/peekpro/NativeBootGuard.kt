// Stand-in for the app's native boot guard: its native library is not in this repo and can't be
// rebuilt, so both members refuse (MainActivity answers bgap_err / bgp_err).
package com.example.peekpro

import android.content.Context

object NativeBootGuard {
    fun appProofMaterial(context: Context): String =
        throw IllegalStateException("native boot guard library is not available")

    fun issueTicket(
        context: Context,
        buildNonce: String,
        grantDigest: String,
        stateDigest: String,
        binding: String
    ): String = throw IllegalStateException("native boot guard library is not available")
}
