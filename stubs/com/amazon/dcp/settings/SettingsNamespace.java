// Stand-in for the device platform's settings SDK (com.amazon.dcp.settings), which no registry
// serves: the namespaces a setting is looked up in.
package com.amazon.dcp.settings;

public enum SettingsNamespace
{
	DeviceGlobal,
	AppLocal,
	Default
}
