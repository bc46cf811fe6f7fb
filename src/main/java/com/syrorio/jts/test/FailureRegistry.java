package com.syrorio.jts.test;

/**
 * Entry point for attaching a FailureController to the container.
 */
public interface FailureRegistry {
  /**
   * register failure controller with the container.
   *
   * @param fc the failure controller
   */
  public void registerFailureController(FailureController fc);
}
