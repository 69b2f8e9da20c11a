// Stand-in for the host's custom field usage listing (jetbrains.charisma.persistence.customfields): before a custom
// field is deleted the host asks every CustomFieldUsagesAnalyzer where it is used, shows the usages, and removes them.
package jetbrains.charisma.persistence.customfields

open class CustomFieldUsage(val customField: CustomField?) {
    open fun remove() {}
}

interface CustomFieldUsagesAnalyzer {
    fun getUsages(field: CustomField): Collection<CustomFieldUsage>
}
