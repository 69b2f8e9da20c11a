/*
 * Matrix report parameters adding the presentation name as an XML attribute on the shared
 * parameters root element.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "parameters")
@XmlType(name = "MatrixReportParameters")
class MatrixReportParameters(@XmlAttribute(name = "presentation") val presentation: String) : ReportParameters()
