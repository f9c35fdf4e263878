/*
 * Names the two user actions, login and logout, as constants.
 */
package ru.alrevia.audit.data;

public enum Actions { LOGIN, LOGOUT }
