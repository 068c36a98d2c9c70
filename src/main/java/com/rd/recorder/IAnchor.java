/*
 * Declares one boolean query; true allows another push attempt.
 */
package com.rd.recorder;

/**
 * 主播状态，断线后询问是否允许重新推流
 */
public interface IAnchor {

    boolean canRepush();
}
