// Stand-in for the host's extension point told when a value is removed from a bundle
// (jetbrains.charisma.customfields.persistence.fields).
package jetbrains.charisma.customfields.persistence.fields

interface RemoveFieldHandler {
    fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>)
}
