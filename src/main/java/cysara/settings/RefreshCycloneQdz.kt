/*
 * No-argument callback that calls refreshCycloneQdz on the held configurable.
 */
package cysara.settings

private class RefreshCycloneQdz(private val receiver: CysaraToolchainConfigurable) : () -> Unit {
  override fun invoke() = receiver.refreshCycloneQdz()
}
