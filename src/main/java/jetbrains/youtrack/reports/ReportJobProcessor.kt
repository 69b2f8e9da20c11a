/*
 * Spring component named reportJobProcessor that runs report jobs on reportThreadCount threads. It
 * starts after construction and finishes before the bean is destroyed.
 */
package jetbrains.youtrack.reports

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.main.LocalScoped

import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainerAwareThreadDelegatingJobProcessor

@LocalScoped
@Component("reportJobProcessor")
class ReportJobProcessor : BeanContainerAwareThreadDelegatingJobProcessor("ReportJobProcessor", reportThreadCount) {

    @Throws(Exception::class)
    override fun afterPropertiesSet() {
    }

    @PostConstruct
    override fun start() {
        super.start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }
}
