/*
 * Declares the XML shape of the settings every report shares. The XmlSeeAlso list lets JAXB bind
 * the five subclasses from this base type, and all of them reuse the root name parameters.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

/**
 * The settings every report shares; subclasses add those of a report type.
 */
@XmlRootElement(name = "parameters")
@XmlType(name = "ReportParameters")
@XmlSeeAlso(value = [MatrixReportParameters::class, CustomDistributionParameters::class, IntervalReportParameters::class,
    FlatReportParameters::class, TimeReportParameters::class])
open class ReportParameters {
    /**
     * Defaults to an empty list, so a report without projects writes no projects elements.
     */
    @XmlElement(name = "projects")
    var projects: List<String> = listOf()

    @XmlElement(name = "query")
    var query: String? = null

    @XmlElement(name = "issuesQuery")
    var issuesQuery: String? = null

    @XmlElement(name = "queryUrl")
    var queryUrl: String? = null
}
