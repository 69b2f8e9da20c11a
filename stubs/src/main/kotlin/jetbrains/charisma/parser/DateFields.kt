// Stand-in for the host's date field service accessor (jetbrains.charisma.parser): the "dateFieldService" bean.
package jetbrains.charisma.parser

import jetbrains.charisma.smartui.parser.date.DateFieldService
import jetbrains.springframework.configuration.runtime.ServiceLocator

val dateFieldService: DateFieldService get() = ServiceLocator.getBean("dateFieldService") as DateFieldService
