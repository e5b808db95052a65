/*
 * Disabled state: inherits every no-op from MonitorHandler, so nothing is recorded.
 */
package com.zensario.base.tool.monitor;

class OffMonitorHandler extends MonitorHandler {
}
