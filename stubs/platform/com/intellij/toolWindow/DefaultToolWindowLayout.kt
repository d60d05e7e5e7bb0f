// Stand-in for the IntelliJ Platform: where tool windows sit by default
// (extension point com.intellij.defaultToolWindowLayout). The host places the ids given here on that side.
package com.intellij.toolWindow

interface DefaultToolWindowLayoutExtension {
    fun buildV1Layout(builder: DefaultToolWindowLayoutBuilder)

    fun buildV2Layout(builder: DefaultToolWindowLayoutBuilder)
}

class DefaultToolWindowLayoutBuilder {
    val left = DefaultToolWindowStripeBuilder()
    val right = DefaultToolWindowStripeBuilder()
    val bottom = DefaultToolWindowStripeBuilder()
}

class DefaultToolWindowStripeBuilder {
    internal val ids = mutableListOf<String>()

    fun addOrUpdate(id: String, init: DefaultToolWindowDescriptionBuilder.() -> Unit) {
        if (id !in ids) ids += id
        // Unlike the platform, this stub drops what init sets.
        DefaultToolWindowDescriptionBuilder().init()
    }
}

class DefaultToolWindowDescriptionBuilder {
    var isVisible: Boolean = false
    var weight: Float = 0.33f
}
