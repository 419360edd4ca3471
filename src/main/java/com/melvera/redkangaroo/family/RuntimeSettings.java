/*
 * Mutable static values shared across the app. RedKangaroo.applyImageMode writes imageMode.
 */
package com.melvera.redkangaroo.family;

/**
 * Settings the running app reads: sync interval, image mode, download progress poll interval.
 */
public final class RuntimeSettings {
	public static long syncIntervalMs = 3600000L;
	public static int imageMode = 0;
	public static long imageQualityMax = 1000L;
}
