/*
 * Event with no fields; its type alone signals that a refresh is wanted.
 */
package com.app.devlib.event;

public class RefreshEvent {
}
