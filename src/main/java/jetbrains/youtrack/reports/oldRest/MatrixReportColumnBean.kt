/*
 * Turns one distribution column into an XML column element. It copies the column's display fields
 * and builds two query strings that are scoped to the report's projects. Every value is evaluated
 * once, in the constructor.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.reports.impl.distribution.ColumnJson

import kotlinx.dnq.query.XdQuery

@XmlRootElement(name = "column")
@XmlType(name = "MatrixReportColumnBean")
class MatrixReportColumnBean(column: ColumnJson, projects: XdQuery<XdProject>) {
    @XmlElement(name = "name")
    val name = column.displayName
    /**
     * Both this and issuesQuery pass the projects' entity iterable and the column's query string
     * to SpecialFolders. This one takes the URL form, and issuesQuery takes the full query text.
     */
    @XmlElement(name = "queryUrl")
    val queryUrl: String = SpecialFolders.getUrl(projects.entityIterable, column.queryString)
    @XmlElement(name = "issuesQuery")
    val issuesQuery: String = SpecialFolders.getFullQuery(projects.entityIterable, column.queryString)
    @XmlElement(name = "size")
    val size = column.size
    @XmlElement(name = "index")
    val index = column.index
    @XmlElement(name = "colorIndex")
    val colorIndex: Int = column.colorIndex
    /**
     * JAXB leaves this element out when the column has no avatar URL.
     */
    @XmlElement(name = "avatarUrl")
    val avatarUrl: String? = column.avatarUrl
}
