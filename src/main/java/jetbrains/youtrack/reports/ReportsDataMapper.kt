/*
 * Stores report results as gzip-compressed JSON in the report's data stream and reads them back as
 * the report's dataType. write serializes with Jackson and gzips in memory. read reverses this and
 * throws IllegalStateException when no data is stored. The two handle methods log failures from
 * those calls, tagged with report id, entity type and owner id, at a level chosen by exception
 * type.
 */
package jetbrains.youtrack.reports

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import jetbrains.youtrack.reports.impl.XdReport

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class ReportsDataMapper {
  /**
   * Unknown properties are ignored, so stored JSON carrying fields the current data class lacks
   * still loads.
   */
  private val mapper = ObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .registerModule(KotlinModule())

  companion object : KLogging()

  /**
   * Null data throws IllegalStateException, which handleReadException logs as a warning.
   */
  fun <T> read(report: XdReport<out T>): T = report.data?.let { deserializeJson(it, report) }
    ?: throw IllegalStateException("Trial to read report with null data in state ${report.state.entityId}")

  fun <T> write(report: XdReport<out T>, data: T) {
    report.data = serializeJson(data)
  }

  fun handleReadException(e: Exception, report: XdReport<*>) {
    // Structure mismatches and missing classes are logged at info; null data and any other
    // exception at warn.
    when (e) {
      is IllegalStateException -> logger.warn { "Failed to deserialize report ${getLogInfo(report)}: ${e.message}" }
      is JsonProcessingException -> logger.info { "Failed to deserialize report ${getLogInfo(report)} data due to obsolete data json structure: ${e.message}" }
      is ClassNotFoundException -> logger.info { "Failed to deserialize report ${getLogInfo(report)} data due to obsolete data classes: ${e.message}" }
      else -> logger.warn { "Failed to deserialize report ${getLogInfo(report)} data due to exception: ${e.message}" }
    }
  }

  fun handleWriteException(e: Exception, report: XdReport<*>) {
    // Only the message differs; both branches log at error with the stack trace.
    if (e is java.io.IOException) {
      logger.error(e) { "Failed to serialize report ${getLogInfo(report)} data due to I/O exception" }
    } else {
      logger.error(e) { "Failed to serialize report ${getLogInfo(report)} data due to exception" }
    }
  }

  private fun <T> serializeJson(json: T): InputStream {
    val content = mapper.writeValueAsString(json)
    // Initial capacity is the JSON length in chars, which is only a sizing hint; the buffer grows
    // as needed.
    val gzipped = ByteArrayOutputStream(content.length).use { out ->
      GZIPOutputStream(out).use {
        it.write(content.toByteArray(StandardCharsets.UTF_8))
      }
      out.toByteArray()
    }
    return ByteArrayInputStream(gzipped)
  }

  private fun <T> deserializeJson(blob: InputStream, report: XdReport<out T>): T {
    val out = ByteArrayOutputStream()
    // The whole decompressed payload is buffered in memory. Non-gzip or truncated input throws an
    // IOException here, before parsing starts.
    GZIPInputStream(blob).use {
      it.copyTo(out)
    }
    // Decoded as UTF-8 to match the encoding used in serializeJson.
    val content = out.toString(StandardCharsets.UTF_8.name())
    return mapper.readValue(content, report.dataType)
  }

  /**
   * Produces a string such as "[reportId:entityType:ownerId]" for log messages.
   */
  private fun getLogInfo(receiver: XdReport<*>) = "[${receiver.entityId}:${receiver.entity.type}:${receiver.owner.entityId}]"
}
