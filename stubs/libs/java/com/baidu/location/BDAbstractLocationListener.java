// Stands in for the Baidu location SDK (com.baidu.location, not served): told each location result, on the main thread.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
