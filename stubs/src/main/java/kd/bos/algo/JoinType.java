/*
 * Stand-in for the host platform: the kinds of data set join.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
