// Stand-in for the client platform's script manager: the host's script engine is not rebuilt, so it is empty.
package com.garvozo.ignition.common.script;

public class ScriptManager {
}
