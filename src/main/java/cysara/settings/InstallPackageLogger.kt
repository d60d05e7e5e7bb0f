/*
 * Function object passing each message unchanged to the configurable's log.
 */
package cysara.settings

private class InstallPackageLogger(private val receiver: CysaraToolchainConfigurable) : (String) -> Unit {
  override fun invoke(message: String) = receiver.log(message)
}
