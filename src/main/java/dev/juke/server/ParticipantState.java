/*
 * Lifecycle states of a match participant; only ACTIVE and FINISHED scores count in the ranking.
 */
package dev.juke.server;

enum ParticipantState {
    ACTIVE, FINISHED, WITHDRAWN, DISCONNECTED
}
