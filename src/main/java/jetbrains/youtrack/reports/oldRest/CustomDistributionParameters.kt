/*
 * Report parameters carrying the custom distribution's series names as serieses elements under the
 * shared parameters root.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "parameters")
@XmlType(name = "CustomDistributionParameters")
class CustomDistributionParameters(@field:XmlElement(name = "serieses") val serieses: List<String>) : ReportParameters()
