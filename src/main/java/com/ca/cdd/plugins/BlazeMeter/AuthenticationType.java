package com.ca.cdd.plugins.BlazeMeter;

/**
 * Enum for handling Auth types.
 */
public enum AuthenticationType {
  /**
   * Declaration order fixes each constant's ordinal, so new types belong after ADVANCED.
   */
  LEGACY,
  ADVANCED
}
