/*
 * Declares an interface with no members, so implementing it adds nothing.
 */
package com.veldelin.simpleness.utils;

public interface DownloadConstant {
}
