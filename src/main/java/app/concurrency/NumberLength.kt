package app.concurrency

/**
 * Counts characters of toString, so a minus sign or decimal point counts: -5 gives 2.
 */
fun Number.digitCount(): Int = this.toString().length

/** True if the string form of this number is exactly 13 characters long. */
fun Number.hasThirteenDigits(): Boolean = digitCount() == 13
