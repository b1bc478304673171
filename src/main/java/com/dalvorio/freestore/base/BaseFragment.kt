/*
 * An empty subclass of the common base fragment that adds no behavior.
 */
package com.dalvorio.freestore.base

abstract class BaseFragment : com.dalvorio.common.base.BaseFragment() {

}
