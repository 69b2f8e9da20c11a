/*
 * Exposes every DataExporter injected by Spring and picks one of them by MIME type.
 */
package jetbrains.youtrack.reports.export

import jetbrains.youtrack.api.reports.DataExporter
import jetbrains.youtrack.api.reports.DataExporterFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("dataExporterFactory")
class DataExporterFactoryImpl : DataExporterFactory {
    @Autowired
    var exporters: List<DataExporter> = emptyList()

    override val all: List<DataExporter> get() = exporters

    /**
     * The first exporter in list order with an equal MIME type wins. Returns null when none
     * matches.
     */
    override fun forMime(mimeType: String): DataExporter? = exporters.firstOrNull { it.mimeType == mimeType }
}
