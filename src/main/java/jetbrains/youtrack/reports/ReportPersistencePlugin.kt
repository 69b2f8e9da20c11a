/*
 * Registers, at application start, three 0..1 links from report-related entity types to the
 * "Agile" type in the model metadata. Each link states whether its property is cleared or its
 * entity is cascade-deleted when the Agile board is deleted. stop does nothing.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.persistence.DynamicLink0_1
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import kotlinx.dnq.XdEntityType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Adds missing persistents links for new entities to be able to delete Agile
 */
@Service
@LocalScoped
class ReportPersistencePlugin : AppLifecycleListener {
    @Autowired
    private lateinit var modelMetaData: ModelMetaDataImpl

    /**
     * The getter builds a new list on each access. The estimation report link cascades on delete,
     * while the field sort and axis links only clear their board property.
     */
    private val agileLinks: List<BoardFilterFieldLink>
        get() = listOf(
            BoardFilterFieldLink(XdEstimationReport, "groupByBoard", false, true),
            BoardFilterFieldLink(XdFieldSort, "board", true),
            BoardFilterFieldLink(XdReportAxis, "board", true)
        )

    override fun stop() {}

    override fun start() {
        for (link in agileLinks) {
            link.register(modelMetaData)
        }
    }

    data class BoardFilterFieldLink(val from: XdEntityType<*>, override val dbPropertyName: String, override val clearOnDelete: Boolean = false, override val cascadeOnDelete: Boolean = false) : DynamicLink0_1 {
        /**
         * Pairs the source type's entity type name with "Agile".
         */
        override val betweenTypes: Pair<String, String> = from.entityType to "Agile"
    }
}
