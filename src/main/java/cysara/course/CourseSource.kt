package cysara.course

/** Which catalog a lesson was opened through: the account or the lab mirror. */
enum class CourseSource { ACCOUNT, LAB }
