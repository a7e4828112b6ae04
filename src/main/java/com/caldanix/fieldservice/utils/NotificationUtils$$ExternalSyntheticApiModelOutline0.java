/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.caldanix.fieldservice.utils;

public final class NotificationUtils$$ExternalSyntheticApiModelOutline0 {
}
