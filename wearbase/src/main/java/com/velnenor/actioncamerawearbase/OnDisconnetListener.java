/*
 * Supplies the message sent before disconnecting, or null to skip it.
 */
package com.velnenor.actioncamerawearbase;

public interface OnDisconnetListener {

    String onDisconneting();
}
