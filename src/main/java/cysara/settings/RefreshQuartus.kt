/*
 * No-argument callback that calls refreshQuartus on the held configurable.
 */
package cysara.settings

private class RefreshQuartus(private val receiver: CysaraToolchainConfigurable) : () -> Unit {
  override fun invoke() = receiver.refreshQuartus()
}
