// Stand-in for the host's usage statistics extension point (jetbrains.charisma.statistics): each provider adds named
// counts to the statistics the host collects.
package jetbrains.charisma.statistics

interface StatisticsCommonParamsProvider {
    val intParams: Map<String, Int>
}
