/*
 * Package-private constants, so only classes in this package use these type values.
 */
package com.melvera.redkangaroo.family.activity;

/**
 * "key_type" values of DeleteActivity beyond its topic (10) and topic comment (11) types.
 */
final class AppConstants {
	static final int TYPE_GALLERY_COMMENT = 12;
	static final int TYPE_GALLERY = 13;
}
