/*
 * No-argument callback that calls refreshOpenTools on the held configurable.
 */
package cysara.settings

private class RefreshOpenTools(private val receiver: CysaraToolchainConfigurable) : () -> Unit {
  override fun invoke() = receiver.refreshOpenTools()
}
