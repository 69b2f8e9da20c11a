// Stand-in for the host's search field API (jetbrains.youtrack.api.parser).
package jetbrains.youtrack.api.parser

interface IContext

interface IField {
    val presentation: String
}
