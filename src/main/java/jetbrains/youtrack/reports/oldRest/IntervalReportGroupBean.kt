/*
 * Holds one row of interval report figures as immutable values, each of which JAXB writes as an
 * attribute named after its property.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

/**
 * Uses the same groups root name as RateReportGroupBean, so only the XML type name tells the two
 * apart.
 */
@XmlRootElement(name = "groups")
@XmlType(name = "IntervalReportGroupBean")
data class IntervalReportGroupBean(
        @XmlAttribute(name = "timestamp") val timestamp: Long,
        @XmlAttribute(name = "max") val max: Long,
        @XmlAttribute(name = "avg") val avg: Long,
        @XmlAttribute(name = "min") val min: Long,
        @XmlAttribute(name = "mmx") val mmx: Long,
        @XmlAttribute(name = "mvg") val mvg: Long,
        @XmlAttribute(name = "pos") val pos: Int,
        @XmlAttribute(name = "neg") val neg: Int
)
