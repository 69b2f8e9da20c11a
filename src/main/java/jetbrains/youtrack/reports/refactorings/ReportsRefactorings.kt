/*
 * Registers the reports refactorings as a Spring bean: a RefactoringList holding four refactoring
 * instances in a fixed order.
 */
package jetbrains.youtrack.reports.refactorings

import jetbrains.charisma.refactoring.RefactoringList
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ReportsRefactorings {
    @Bean
    open fun reportsRefactoringsList() = RefactoringList().apply {
        // In this list, removal of the base reports comes first, axis replacement comes third, and
        // clearing the calculated data comes last.
        setRefactorings(listOf(RefactoringRemoveInstancesOfBaseReport(),
                               RefactoringRemoveObsoleteTypesReports(),
                               RefactoringReplaceReportAxis(),
                               RefactoringCleanupPreviouslyCalculatedData()
        ))
    }
}
