package com.syrorio.jts.test;

/**
 * Hook for injecting failures into commit. Each FAILURE_COMMIT_* constant names one point in the
 * commit path and is passed as the point argument of control. The values are distinct, so an
 * implementation can switch on them to choose where to fail.
 */
public interface FailureController {
  /**
   * at the very front of commit
   */
  public static final int FAILURE_COMMIT_BEFORE_COMPLETION = 1;

  /**
   * 1 phase commit
   */
  public static final int FAILURE_COMMIT_1PH_COMMIT_BEFORE = 2;

  /**
   * 1 phase commit
   */
  public static final int FAILURE_COMMIT_1PH_COMMIT_AFTER = 3;

  /**
   * 2 phase commit starts
   */
  public static final int FAILURE_COMMIT_2PH_PREPARE_START = 4;

  /**
   * right before the prepare is issued to a resource
   */
  public static final int FAILURE_COMMIT_2PH_PREPARE_BEFORE = 5;

  /**
   * right after the prepare is issued to a resource
   */
  public static final int FAILURE_COMMIT_2PH_PREPARE_AFTER = 6;

  /**
   * right after the prepared record written in log
   */
  public static final int FAILURE_COMMIT_2PH_LOG_PREPARED = 7;

  /**
   * right before the commit is issued to a resource
   */
  public static final int FAILURE_COMMIT_2PH_COMMIT_BEFORE = 8;

  /**
   * right after the commit is issued to a resource
   */
  public static final int FAILURE_COMMIT_2PH_COMMIT_AFTER = 9;

  /**
   * right after the rollback is issued to all resources
   */
  public static final int FAILURE_COMMIT_2PH_ROLLBACK = 10;

  /**
   * right after the done record written in log
   */
  public static final int FAILURE_COMMIT_2PH_LOG_DONE = 11;

  /**
   * at the very end of commit after completion
   */
  public static final int FAILURE_COMMIT_AFTER_COMPLETION = 12;

  /**
   * control
   *
   * @param point location in the code of interest
   * @param key identifying key from location in the code
   * @param obj associated information (such as a key)
   */
  public void control(int point, Object key, Object obj);
}
