/*
 * Stand-in for Umeng's UpdateResponse (com.umeng.update), which no registry serves: the update found
 * by a check. The stand-in check never finds one.
 */
package com.umeng.update;

public class UpdateResponse {
}
