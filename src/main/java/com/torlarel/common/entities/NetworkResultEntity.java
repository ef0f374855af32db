/*
 * An empty class that declares no fields or methods of its own.
 */
package com.torlarel.common.entities;

public class NetworkResultEntity {
}
