// Stand-in for the host REST framework's marker of element resources with delegate-based sub-resources.
package jetbrains.gap.resource.components.impl

interface DelegateBasedSubResourceGetter<T>
