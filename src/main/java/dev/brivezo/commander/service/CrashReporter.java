package dev.brivezo.commander.service;

/** Reports unexpected errors; bound in AppModule, nothing in this build calls it. */
public class CrashReporter {
}
