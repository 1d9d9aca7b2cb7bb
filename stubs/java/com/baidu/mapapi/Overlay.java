// Stand-in for the Baidu map SDK's Overlay: the base type of the layers a MapView holds in getOverlays().
package com.baidu.mapapi;

public abstract class Overlay {
}
