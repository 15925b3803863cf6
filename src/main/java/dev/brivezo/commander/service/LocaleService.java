package dev.brivezo.commander.service;

/** The user interface locale; bound in AppModule, nothing in this build calls it. */
public class LocaleService {
}
