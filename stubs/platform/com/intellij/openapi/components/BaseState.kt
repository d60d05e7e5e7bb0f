// Stand-in for the IntelliJ Platform: the state of a settings component: properties declared with string(),
// property() and map(), each knowing its name and default, written to XML as <option> elements when they
// differ from their default. Setting a property counts as a modification (a component then saves).
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.w3c.dom.Document
import org.w3c.dom.Element

abstract class BaseState {
    private val properties = LinkedHashMap<String, StoredProperty<*>>()

    @Volatile
    private var modificationCount: Long = 0

    /** Told of each modification; set by the component that stores this state. */
    @Volatile
    internal var onModified: (() -> Unit)? = null

    protected fun string(defaultValue: String? = null): StoredProperty<String?> = StoredProperty(defaultValue, { it }, { it })

    protected fun property(defaultValue: Boolean): StoredProperty<Boolean> =
        StoredProperty(defaultValue, { it.toString() }, { it.toBoolean() })

    protected fun <K : Any, V : Any> map(): StoredProperty<MutableMap<K, V>> = StoredProperty(LinkedHashMap(), null, null)

    /** Marks a change the properties cannot see, such as a write into a map. */
    fun intIncrementModificationCount() {
        modificationCount++
        onModified?.invoke()
    }

    /** Adds an <option> for each property that differs from its default. */
    internal fun writeTo(document: Document, parent: Element) {
        for ((name, property) in properties) {
            val value = property.value
            if (value == property.defaultValue && value !is Map<*, *>) continue
            if (value is Map<*, *> && value.isEmpty()) continue
            val option = document.createElement("option")
            option.setAttribute("name", name)
            if (value is Map<*, *>) {
                val map = document.createElement("map")
                value.entries.sortedBy { it.key.toString() }.forEach { (k, v) ->
                    map.appendChild(document.createElement("entry").apply {
                        setAttribute("key", k.toString())
                        setAttribute("value", v.toString())
                    })
                }
                option.appendChild(map)
            } else if (value != null) {
                @Suppress("UNCHECKED_CAST")
                option.setAttribute("value", (property as StoredProperty<Any?>).write!!(value))
            }
            parent.appendChild(option)
        }
    }

    /** Reads the <option> elements under [parent] into the properties of the same name. */
    @Suppress("UNCHECKED_CAST")
    internal fun readFrom(parent: Element) {
        val options = parent.getElementsByTagName("option")
        for (i in 0 until options.length) {
            val option = options.item(i) as Element
            if (option.parentNode !== parent) continue
            val property = properties[option.getAttribute("name")] as StoredProperty<Any?>? ?: continue
            val current = property.value
            if (current is MutableMap<*, *>) {
                // Keys and values come back as strings whatever the declared types; the platform's
                // serializer restores them.
                val map = current as MutableMap<String, String>
                map.clear()
                val entries = option.getElementsByTagName("entry")
                for (j in 0 until entries.length) {
                    val entry = entries.item(j) as Element
                    map[entry.getAttribute("key")] = entry.getAttribute("value")
                }
            } else if (option.hasAttribute("value")) {
                property.value = property.read!!(option.getAttribute("value"))
            }
        }
    }

    inner class StoredProperty<T> internal constructor(
        internal val defaultValue: T,
        internal val write: ((T & Any) -> String)?,
        internal val read: ((String) -> T)?,
    ) : ReadWriteProperty<BaseState, T> {
        internal var value: T = defaultValue

        operator fun provideDelegate(thisRef: BaseState, property: KProperty<*>): StoredProperty<T> = apply {
            properties[property.name] = this
        }

        override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
            if (this.value == value) return
            this.value = value
            intIncrementModificationCount()
        }
    }
}
