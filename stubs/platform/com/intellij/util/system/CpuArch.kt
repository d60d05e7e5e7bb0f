// Stand-in for the IntelliJ Platform: the processor architecture this runs on.
package com.intellij.util.system

enum class CpuArch {
    X86, X86_64, ARM64, OTHER;

    companion object {
        @JvmField
        val CURRENT: CpuArch = when (System.getProperty("os.arch").lowercase()) {
            "x86", "i386", "i686" -> X86
            "amd64", "x86_64" -> X86_64
            "aarch64", "arm64" -> ARM64
            else -> OTHER
        }

        @JvmStatic
        fun isArm64(): Boolean = CURRENT == ARM64
    }
}
