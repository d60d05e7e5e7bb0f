/*
 * No-argument callback that calls refreshCycloneFlow on the held configurable.
 */
package cysara.settings

private class RefreshCycloneFlow(private val receiver: CysaraToolchainConfigurable) : () -> Unit {
  override fun invoke() = receiver.refreshCycloneFlow()
}
