/*
 * Builds a dynamic broadcast receiver that accepts only protected or first-party actions: the
 * constructor hands the receivers to the base class, rejects any unlisted action, then sets scope
 * from the companion's shared enforcement and reporter.
 */
package com.facebook.secure.receiver

import android.annotation.SuppressLint
import android.content.IntentFilter
import com.facebook.secure.intent.AnyIntentScope
import com.facebook.secure.intent.LaunchEnforcement
import com.facebook.secure.intent.plugins.IntentScope
import com.facebook.secure.logger.LocalReporter
import com.facebook.secure.logger.Reporter

@SuppressLint("BadSuperClassBroadcastReceiver.SecureBroadcastReceiver")
class ProtectedActionDynamicBroadcastReceiver : DynamicBroadcastReceiverBase, BroadcastReceiverLike {

    constructor(vararg receivers: SecureActionReceiver) :
            super(*receivers) {
        for (receiver in receivers) {
            for (intentFilter: IntentFilter in receiver.intentFilters) {
                for (idx in 0 until intentFilter.countActions()) {
                    val action = intentFilter.getAction(idx)
                    // An action passes if either list holds it; a single failing action throws and
                    // aborts the whole construction, even after earlier actions passed.
                    if (!ProtectedBroadcastActions.isProtectedAction(action) &&
                        !ProtectedBroadcastActions.FIRST_PARTY.contains(action)
                    ) {
                        throw SecurityException(
                            "Trying to register a broadcast action ($action) " +
                                "for a ProtectedActionDynamicBroadcastReceiver that is not " +
                                "declared in ProtectedBroadcastActions"
                        )
                    }
                }
            }
        }
        // Runs only once every action has passed the check; the enforcement and reporter are
        // companion values shared by all instances.
        scope = AnyIntentScope(sDelegatingEnforcement, reporter as Reporter) as IntentScope
    }

    override fun shouldRegistrationExport(): ExportOptions = ExportOptions.DEFAULT

    companion object {
        protected val sDelegatingEnforcement = LaunchEnforcement()
        protected val reporter = LocalReporter()
    }
}
