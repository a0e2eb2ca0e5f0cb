/*
 * Cancels the running export, settles any pending matte job and resolves the caller's promise with
 * null.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class ExportCancelRunnable(
    private val module: VideoTransformerModule,
    private val moduleDefinition: ModuleDefinitionBuilder,
    private val promise: Promise
) : Runnable {
    override fun run() {
        module.transformer?.cancel()
        module.cleanup()
        // Rozpracovany matte export dostane reject, aby jeho Promise neostal visiet
        module.mattePromise?.reject(ExportFailed("zrusene (cancel)", null))
        // Clearing the fields leaves a later cancel nothing to reject or delete again.
        module.mattePromise = null
        // A throwing delete is swallowed, so the caller's promise below still resolves.
        runCatching { module.matteFile?.delete() }
        module.matteFile = null
        promise.resolve(null)
    }
}
