package store.tastyplay.projectgantt

import java.time.LocalDate

/** Wynik planowania. */
data class PlannedTask(val task: PlanTask, val start: LocalDate, val finish: LocalDate)
