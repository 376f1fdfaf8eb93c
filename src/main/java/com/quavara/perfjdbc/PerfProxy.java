package com.quavara.perfjdbc;

/**
 * Serves two purposes
 * <ol>
 *  <li>Marker Interface
 *  <li>Tagging interface to allow reuse of dynamic proxy wrappers for streams
 * </ol>
 */
public interface PerfProxy {

}
