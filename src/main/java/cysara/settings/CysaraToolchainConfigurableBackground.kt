/*
 * Runs a cancellable body on a background thread and stores its indicator on the configurable
 * while the body runs. Cancellation and any other exception end as one log line each and are not
 * rethrown. When the task ends, the indicator is cleared, the cancel button is hidden and the
 * status row is shown only if the status text is non-blank.
 */
package cysara.settings

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import cysara.CysaraBundle
import java.util.concurrent.CancellationException

/**
 * Background task wrapper that clears the stored indicator and hides the
 * cancel button once the task ends, successful, failed, or cancelled.
 */
private class CysaraToolchainConfigurableBackground(
  title: String,
  private val configurable: CysaraToolchainConfigurable,
  private val body: (ProgressIndicator) -> Unit
) : Task.Backgroundable(null, title, true) {
  override fun run(indicator: ProgressIndicator) {
    // Stored before the body starts; onFinished sets it back to null.
    configurable.installation.set(indicator)
    try {
      body(indicator)
    } catch (e: CancellationException) {
      configurable.log(CysaraBundle.message("tools.install.cancelled"))
    } catch (e: ProcessCanceledException) {
      configurable.log(CysaraBundle.message("tools.install.cancelled"))
    } catch (e: Exception) {
      // Any other failure is logged by its message, or by toString when the message is null.
      configurable.log(e.message ?: e.toString())
    }
  }

  override fun onFinished() {
    configurable.installation.set(null)
    configurable.cancel.isVisible = false
    configurable.statusRow?.visible(configurable.status.text.isNotBlank())
  }
}
