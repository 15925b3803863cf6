package dev.brivezo.commander.service;

/** User notifications; bound in AppModule, nothing in this build calls it. */
public class NotificationService {
}
