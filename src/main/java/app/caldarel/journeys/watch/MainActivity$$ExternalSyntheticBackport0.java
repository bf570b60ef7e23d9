/*
 * Declares an empty final class with no members in this package.
 */
package app.caldarel.journeys.watch;

public final class MainActivity$$ExternalSyntheticBackport0 {}
