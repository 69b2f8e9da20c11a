// Stand-in for the host's exception for work cancelled past its time limit.
package jetbrains.charisma.maintenance

class ProcessingTookTooLongException : RuntimeException("Processing took too long")
