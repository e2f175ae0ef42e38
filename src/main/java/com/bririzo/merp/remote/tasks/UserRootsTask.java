/*
 * Declares an empty task class with no fields or methods.
 */
package com.bririzo.merp.remote.tasks;

public class UserRootsTask {
}
