/*
 * One timestamped point of a rate report with positive and negative counts, which JAXB writes as
 * attributes of a groups element.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "groups")
@XmlType(name = "RateReportGroupBean")
data class RateReportGroupBean(
        @XmlAttribute(name = "timestamp") val timestamp: Long,
        @XmlAttribute(name = "positive") val positive: Int,
        @XmlAttribute(name = "negative") val negative: Int
)
