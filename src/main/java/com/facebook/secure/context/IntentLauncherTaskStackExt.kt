@file:JvmName("IntentLauncherTaskStackExt")

package com.facebook.secure.context

import android.content.Context
import androidx.core.app.TaskStackBuilder

/**
 * A null builder or context returns false without launching anything.
 */
fun SecureContext.launchInternalActivities(taskStackBuilder: TaskStackBuilder?, context: Context?): Boolean =
    taskStackBuilder != null && context != null && SecureContextHelper.get().internal().launchActivities(taskStackBuilder,context)

fun SecureContext.launchSameKeyActivities(taskStackBuilder: TaskStackBuilder?, context: Context?): Boolean =
    taskStackBuilder != null && context != null && SecureContextHelper.get().sameKeyOtherAppFirst().launchActivities(taskStackBuilder,context)

/**
 * Launches activities from the passed task stack using this [ScopedIntentLauncher]. If errors are encountered during
 * launching, this method will return false.
 *
 * Every intent of the passed stack is enforced by the launcher's scope and run through its plugins
 * before being added to a new stack. If a non-Activity [Context] is passed,
 * [android.content.Intent.FLAG_ACTIVITY_NEW_TASK] may be added to the intents and a warning is reported.
 */
fun ScopedIntentLauncher.launchActivities(taskStackBuilder: TaskStackBuilder, context: Context): Boolean {
  // An empty stack counts as failure, not a successful no-op.
  if (taskStackBuilder.intentCount == 0) return false
  // the enforced intents are collected in a new stack
  val newStack = TaskStackBuilder.create(context)
  // Read once so every intent in the stack is enforced against the same scope and domain.
  val currentScope = scope
  val currentDomain = callerDomain

  // Any intent rejected by the scope or a plugin returns false before startActivities, so no part
  // of the stack is launched.
  taskStackBuilder.intents.forEach { sourceIntent ->
    val sharedMetadata = runBeforeMutationIntentObservers(context, sourceIntent)
    var intent = currentScope.enforceActivityIntent(sourceIntent, context, currentDomain)
        ?: return false
    intent = applyPlugins(intent, context) ?: return false
    val wasMaybeAddFlagNewTaskToIntentCalled: Boolean = maybeAddFlagNewTaskToIntent(context, intent)
    if (wasMaybeAddFlagNewTaskToIntentCalled) {
        currentScope.reporter.report("Warning: launching intent with a non-Activity Context requires " +
                "FLAG_ACTIVITY_NEW_TASK, or the Android Runtime will throw a AndroidRuntimeException. " +
                "Adding the flag to prevent a crash. This might lead to unexpected behavior with the " +
                "back button. Please pass in an Activity Context.")
    }
    // Observers get the untouched source intent, the final intent and the metadata captured before
    // mutation.
    runAfterMutationIntentObservers(context, sourceIntent, intent, sharedMetadata)
    newStack.addNextIntent(intent)
  }
  newStack.startActivities(ScopedIntentLauncher.getShareIdentityEnrichedActivityBundleWhenAPI34(currentScope))
  return true
}
