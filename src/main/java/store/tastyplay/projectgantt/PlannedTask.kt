package store.tastyplay.projectgantt

import java.time.LocalDate

/** A task with its planned start and finish. */
data class PlannedTask(val task: PlanTask, val start: LocalDate, val finish: LocalDate)
