// Stand-in for the host app's plug-in API (not part of this project): the marker that a plug-in the
// host loads implements. The host calls its public methods by name.
package core;

public interface ApiPlugin {
}
