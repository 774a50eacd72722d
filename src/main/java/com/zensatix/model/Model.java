/*
 * Marker interface with no methods, implemented by ActInfo, BusInfo, Region and UserInfo.
 */
package com.zensatix.model;

public interface Model {
}
